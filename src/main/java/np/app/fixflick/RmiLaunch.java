package np.app.fixflick;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.op.tools.app.JavaApplication;

/**
 * The RMI registry of an edition that uses RMI (FxApp.usesRmi). start() starts it, stop() stops
 * what start() started and does nothing when nothing was started.
 */
class RmiLaunch
{
  private static final int PORT = Registry.REGISTRY_PORT;
  private static Registry registry = null;

  static synchronized void start()
  {
    try
    {
      if (registry == null) registry = LocateRegistry.createRegistry(PORT);
    }
    catch (Exception e)
    {
      JavaApplication.log(e);
    }
  }

  static synchronized void stop()
  {
    try
    {
      if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
    }
    catch (Exception e)
    {
      JavaApplication.log(e);
    }
    registry = null;
  }
}
