/*
 * STAND-IN for ML Kit text recognition: the client reads the bitmap with Debian's tesseract
 * (`tesseract in.png stdout`) on a background thread and completes a real play-services Task with
 * its text, or fails it when tesseract cannot run or exits with an error.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {
    private TextRecognition() {
    }

    /**
     * The options are ignored here, whereas the real client loads the recognition model for the
     * options' script.
     */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                final TaskCompletionSource<Text> result = new TaskCompletionSource<Text>();
                final File png;
                try {
                    // The PNG is written before process returns, as the caller may recycle the
                    // bitmap once the task completes.
                    png = File.createTempFile("ocr-", ".png");
                    try (FileOutputStream out = new FileOutputStream(png)) {
                        image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } catch (IOException e) {
                    result.setException(e);
                    return result.getTask();
                }
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                            int code = p.waitFor();
                            if (code != 0) throw new IOException("tesseract exit " + code);
                            result.setResult(new Text(text));
                        } catch (Exception e) {
                            result.setException(e);
                        } finally {
                            png.delete();
                        }
                    }
                }, "tesseract-ocr").start();
                return result.getTask();
            }

            @Override
            public void close() {
                // Each tesseract run ends on its own, so nothing stays open.
            }
        };
    }
}
