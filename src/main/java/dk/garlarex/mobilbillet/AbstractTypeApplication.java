/*
 * Abstract Application base type that the app's application class extends.
 */
package dk.garlarex.mobilbillet;

import android.app.Application;

public abstract class AbstractTypeApplication extends Application {
}
