/*
 * Stand-in for the phone's dex loading (not part of the app): under Robolectric a DexClassLoader cannot load a
 * jar, so this shadow of dalvik.system.BaseDexClassLoader loads the jar's JVM classes with a URLClassLoader over
 * the same paths. The app's own DexClassLoader code runs unchanged. Registered in robolectric.properties.
 */
package ims.mobile.device;

import dalvik.system.BaseDexClassLoader;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
	@RealObject private BaseDexClassLoader realObject;
	private URLClassLoader jarLoader;

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		if (jarLoader == null) {
			Object pathList = ReflectionHelpers.getField(realObject, "pathList");
			List<?> paths = ReflectionHelpers.callInstanceMethod(pathList, "getDexPaths");
			URL[] urls = new URL[paths.size()];
			try {
				for (int i = 0; i < urls.length; i++) urls[i] = new File(String.valueOf(paths.get(i))).toURI().toURL();
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
			jarLoader = new URLClassLoader(urls, realObject.getParent());
		}
		return jarLoader.loadClass(name);
	}
}
