/*
 * Activity that runs a project by loading its code at runtime from a jar named after the project
 * id in the project directory. loadProjectActivity reads the file with a DexClassLoader and
 * registers that loader through setScriptClassLoader. It then builds the project's entry class
 * with this activity as the constructor argument and hands the instance back to the base class. A
 * missing file or any failure along the way yields null. The lifecycle overrides only log the
 * project id before delegating.
 */
package ims.mobile.mgmt.main;

import android.os.Bundle;

import dalvik.system.DexClassLoader;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.DynamicProjectActivity;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.lang.reflect.Constructor;

public class SynchroProjectActivity extends DynamicProjectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets read permission on the app's code cache directory.
        getCodeCacheDir().setReadable(true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected ProjectActivity loadProjectActivity() {
        try {
            File projectDir = getProjectDir();
            DebugMessage.println("projectDir=" + projectDir, DebugMessage.MESSAGE);
            String fileName = getProjectId() + ".jar";
            File file = new File(projectDir, fileName);
            if (file.exists()) {
                try {
                    // Recent Android versions refuse to load dynamic code from a writable file, so
                    // the jar is made read-only first. The finally block restores write access
                    // whether loading succeeds or fails.
                    file.setReadOnly();
                    DebugMessage.println("file=" + file.getPath() + ", size=" + file.length(), DebugMessage.MESSAGE);
                    // Dex output goes under the app's data directory, and no native library path
                    // is given. The parent is this class's loader, so ProjectActivity resolves to
                    // the same class on both sides and the cast below succeeds.
                    final DexClassLoader dexClassLoader = new DexClassLoader(file.getPath(), "/data/data/" + getPackageName() + "/", null, getClass().getClassLoader());
                    setScriptClassLoader(dexClassLoader);
                    // The entry class name is derived from the project id; for id "42" it is
                    // ims.mobile.qpr_42.Activity_42.
                    Class myClass = dexClassLoader.loadClass("ims.mobile.qpr_" + getProjectId() + ".Activity_" + getProjectId());
                    DebugMessage.println("myClass " + myClass, DebugMessage.MESSAGE);

                    // The loaded class must expose a public constructor taking a ProjectActivity.
                    // Otherwise an exception is thrown, caught below, and null is returned.
                    Constructor constructor = myClass.getConstructor(new Class[] {ProjectActivity.class});
                    Object obj = constructor.newInstance(new Object[] {this});
                    DebugMessage.println("obj " + obj, DebugMessage.MESSAGE);
                    return (ProjectActivity) obj;
                } finally {
                    file.setWritable(true);
                }
            } else {
                DebugMessage.println("file not found " + file.getAbsolutePath(), DebugMessage.ERROR);
                return null;
            }
        } catch (Exception e) {
            DebugMessage.println(e);
            return null;
        }
    }

    @Override
    protected void onStop() {
        DebugMessage.println("stop " + getProjectId(), DebugMessage.MESSAGE);
        super.onStop();
    }

    @Override
    protected void onPause() {
        DebugMessage.println("pause " + getProjectId(), DebugMessage.MESSAGE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugMessage.println("resume " + getProjectId(), DebugMessage.MESSAGE);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DebugMessage.println("destroy " + getProjectId(), DebugMessage.MESSAGE);
        super.onDestroy();
    }
}
