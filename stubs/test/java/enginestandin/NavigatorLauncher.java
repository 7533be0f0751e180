/*
 * Stand-in for the device: starts Navigator as the launcher would, in Robolectric, with the engine
 * stand-in, and prints the views on screen and what reached the engine and the analytics agent.
 * -Dopen=FILE starts it with a VIEW intent on that file instead of MAIN; -DsignedIn=true sets the
 * sign-in flag first, as the sign-in page sets it.
 */
package enginestandin;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.navigator.NavigatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigatorLauncher
{
    @Test
    public void launch()
    {
        String file = System.getProperty("open", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class);
        if (file.isEmpty())
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        else
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(file).getAbsoluteFile()));
        if (Boolean.getBoolean("signedIn"))
            DgnClientFx.abstractUiState().setValue("BentleyConnect_SignedIn", true);

        NavigatorActivity activity = Robolectric.buildActivity(NavigatorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Views on screen");
        printView(activity.getWindow().getDecorView(), "");
        System.out.println("== What reached the engine");
        for (String line : Engine.record())
            System.out.println(line);
        System.out.println("== What reached the analytics agent");
        for (String line : FlurryAgent.RECORD)
            System.out.println(line);
    }

    private static void printView(View view, String indent)
    {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
