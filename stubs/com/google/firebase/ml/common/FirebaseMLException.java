/*
 * Stand-in for Firebase ML's FirebaseMLException (firebase-ml-vision is not served here).
 */
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {
}
