/*
 * Called from ImageUploadRequest.getBody once per buffered chunk, with progress as a whole
 * percent.
 */
package com.lorbedor.app.deepdream.network;

/**
 * Told how far an upload has come: bytes of the file transferred and the percent.
 */
public interface UploadProgressListener {

    void onProgress(long transferred, int progress);
}
