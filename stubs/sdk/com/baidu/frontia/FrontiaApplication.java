// Stand-in for the Baidu Frontia SDK, which can't be had here: the Application base class the
// app's MyApplication extends; it adds nothing to android.app.Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
