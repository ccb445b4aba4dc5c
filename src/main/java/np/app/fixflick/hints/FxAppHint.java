/*
 * Base for the app's tutorial hints: each subclass supplies a JavaFX node, a PopOver arrow
 * position and a localized label, and this class adds a numeric id and an order between hints. The
 * static hints array holds one model instance per hint class, built with null arguments and used
 * only for its class. getDependsOnHint finds a hint's predecessor in that array, getHintId derives
 * the id from the app version and the class name, and resetHints walks the same array to clear
 * each hint's flag in MiscDataStore.
 */
package np.app.fixflick.hints;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.tools.misc.StringTools;

public abstract class FxAppHint extends HintedControl
{
    public static void resetHints()
    {
        try {
            // Option 46 is written before the per-hint flags; an exception here or in any
            // setOption is logged and ends the remaining resets.
            AppOptionsStore.getInstance().setOption( 46, "x" );
            for( final FxAppHint hint : hints ) {
                final int hintId = hint.getHintId();
                // The model's id matches the id a live instance of the same class yields, since
                // getHintId reads only the class name and the app version.
                MiscDataStore.getInstance().setOption( hintId, false );
            }
        } catch( final Exception err ) {
            JavaApplication.log( err );
        }
    }

    /*
     * Order of hints: each hint depends on the one listed before it.
     */
    private static FxAppHint[] hints = new FxAppHint[] { new HintDragHere( null ), 
                                                         new HintWidgetBasicFilters( null, null ),
                                                         new HintWidgetBasicOutput( null, null ), 
                                                         new HintTabBasic( null ), 
                                                         new HintTabAdvanced( null ), 
                                                         new HintButtonStart( null ), 
                                                         new HintButtonMerge( null ), 
                                                         new HintFiltersPaneAdvanced( null ), 
                                                         new HintPreview( null ), 
                                                         new HintPresets( null ), 
                                                         new HintCutSect( null ), 
                                                         new HintCutSectStartEnd( null ), 
                                                         new HintCutSectMerge( null ), 
                                                         new HintAppSettings( null ), 
                                                         new HintAppMail( null ), 
                                                         new HintAppRating( null ) };

    // returns -1 if dont depend on another hint
    public final int getDependsOnHint()
    {
        // Tracks the previous entry while scanning and returns its id on a class-name match. For
        // example, HintTabBasic returns HintWidgetBasicOutput's id, while HintDragHere (first in
        // the list) and any unlisted class return -1.
        FxAppHint hintModel = null;
        for( final FxAppHint hint : hints ) {
            if( hint.getClass().getName().equals( this.getClass().getName() ) ) {
                if( hintModel != null ) {
                    return hintModel.getHintId();
                } else {
                    // hasn't been defined previously in the list
                    return -1;
                }
            } else {
                hintModel = hint;
            }
        }
        return -1;
    }

    // depends on version + class name
    public int getHintId()
    {
        // Stays 0 when the version yields no parseable digits or the lookup throws.
        int versionKey = 0;
        try {
            versionKey = Integer.parseInt( StringTools.keepNumbers( FxApp.getApp()
                                                                     .getAppVersion() ) );
        } catch( final Exception err ) {
            ;
        }
        // The inner abs leaves Integer.MIN_VALUE negative, dividing by ten brings it into range,
        // and the outer abs makes it positive. Example: version digits 123 and hash -12345 give
        // 12345 / 10 = 1234, so the id is 1357.
        return versionKey + Math.abs( Math.abs( this.getClass().getName().hashCode() ) / 10 );
    }
}
