/*
 * Runs a project whose code is packaged in an asset archive instead of being compiled into the
 * app. Before the base onCreate, it resolves the project id, unpacks "<id>.apa" into the project
 * directory, and loads "<id>.jar" through a DexClassLoader, which it also registers as the script
 * class loader. It then builds the project's own activity class, passing itself to it.
 * isDynamicMode returning true makes other screens read project files from disk rather than from
 * assets.
 */
package ims.mobile.main;

import android.os.Bundle;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.Utils;

import java.io.File;

public class DynamicProjectActivity extends ProjectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An id passed in the intent takes priority; without one, an id must already be set, or
        // the activity fails at creation.
        if (getIntent().getStringExtra("projectId") != null) {
            setProjectId(getIntent().getStringExtra("projectId"));
        } else {
            if (Utils.isEmpty(getProjectId())) {
                throw new IllegalStateException("There is not projectId specified");
            }
        }
        // Loading runs before super.onCreate, so the script class loader is already set when the
        // base setup runs.
        ProjectActivity pa = loadProjectActivity();
        if (pa != null) {
            DebugMessage.println("quotas " + pa.getQuotaLen(), DebugMessage.MESSAGE);
            DebugMessage.println("screens " + pa.getScreenLen(), DebugMessage.MESSAGE);
            DebugMessage.println("quests " + pa.getQuestLen(), DebugMessage.MESSAGE);
        }
        super.onCreate(savedInstanceState);
        // A failed load only shows a toast; the activity still finishes its creation.
        if (pa == null) {
            Toast.makeText(this, R.string.ims_main_DynamicProjectActivity_cannotLoad, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onDestroy() {
        DebugMessage.println("destroy " + getProjectId(), DebugMessage.MESSAGE);
        super.onDestroy();
    }

    /**
     * For id "p1" it extracts the asset "p1.apa", expects "p1.jar" in the project directory, and
     * instantiates "ims.mobile.qpr_p1.Activity_p1" through its constructor that takes a
     * ProjectActivity. Any exception, or a missing jar, returns null.
     */
    protected ProjectActivity loadProjectActivity() {
        String fileName;

        try {
            fileName = getProjectId() + ".apa";
            DebugMessage.println("read " + fileName + "...", DebugMessage.MESSAGE);

            File dataRoot = getProjectDir();
            DebugMessage.println("projectDir=" + dataRoot, DebugMessage.MESSAGE);
            FileUtils.extractZip(getAssets().open(fileName), dataRoot);

            fileName = getProjectId() + ".jar";
            File jar = new File(dataRoot, fileName);
            if (!jar.exists()) {
                DebugMessage.println("file not found " + jar.getAbsolutePath(), DebugMessage.ERROR);
                return null;
            }
            DebugMessage.println("file=" + jar.getPath() + ", size=" + jar.length(), DebugMessage.MESSAGE);
            String dataPath = jar.getPath();

            // The parent is this class's loader, so the loaded code resolves ProjectActivity and
            // the other app classes to the same classes the app uses.
            DexClassLoader classl = new DexClassLoader(dataPath, "/data/data/" + getPackageName() + "/", null, getClass().getClassLoader());
            setScriptClassLoader(classl);
            Class<?> myClass = classl.loadClass("ims.mobile.qpr_" + getProjectId() + ".Activity_" + getProjectId());
            DebugMessage.println("myClass " + myClass, DebugMessage.MESSAGE);
            Object obj = myClass.getConstructor(ProjectActivity.class).newInstance(this);
            DebugMessage.println("obj " + obj, DebugMessage.MESSAGE);
            return (ProjectActivity) obj;
        } catch (Exception e) {
            DebugMessage.println(e);
            return null;
        }
    }

    @Override
    public boolean isDynamicMode() {
        return true;
    }
}
