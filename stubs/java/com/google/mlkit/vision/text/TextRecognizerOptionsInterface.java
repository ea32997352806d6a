/*
 * STAND-IN for ML Kit text recognition: the type of the options that TextRecognition.getClient
 * takes.
 */
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
