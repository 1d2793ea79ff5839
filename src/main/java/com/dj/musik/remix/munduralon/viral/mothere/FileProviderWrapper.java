/*
 * Subclass of the support library FileProvider that inherits all its behavior.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
