/*
 * Stand-in for the support library's activity base class under its compiled name, which no
 * registry serves: a plain Activity, so that LoadingActivity runs on Android's own base class.
 */
package android.support.v7.a;

public class b extends android.app.Activity {
}
