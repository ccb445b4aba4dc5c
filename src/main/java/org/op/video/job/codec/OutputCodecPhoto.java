/*
 * Marks the photo formats; OutputSettings and SettingsClipboard branch on instanceof this type.
 */
package org.op.video.job.codec;

public abstract class OutputCodecPhoto extends OutputCodec {
}
