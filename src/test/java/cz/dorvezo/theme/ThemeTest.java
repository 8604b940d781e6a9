package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.widget.ProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A provider's theme, extracted and loaded as provisioning does it, then asked for its values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void provisionTheme() throws IOException {
        final File zip = new File(mContext.getCacheDir(), "theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "theme.xml", "<theme>"
                    + "<colors><status_bar>#ff112233</status_bar><toolbar_background>@status_bar</toolbar_background></colors>"
                    + "<strings><call_through_contact>Via the provider</call_through_contact></strings>"
                    + "<drawables><avatar>#ff00ff00</avatar></drawables>"
                    + "</theme>");
            put(out, "rules.json", "[{\"id\": \"submit\", \"textColor\": \"@status_bar\"},"
                    + " {\"id\": \"toolbar\", \"backgroundColor\": \"#ff0000ff\"}]");
            put(out, "forms/settings.json", "{\"title\": \"@call_through_contact\", \"children\": []}");
        }
        assertTrue(ThemeUtil.extract(zip));
        Theme.instance().reload();
    }

    @Test
    public void valuesComeFromTheThemeThenFromTheApp() {
        assertEquals(0xff112233, Theme.getColorInt("@status_bar"));
        assertEquals(Integer.valueOf(0xff112233), Theme.getColor("@toolbar_background"));
        assertEquals(Integer.valueOf(mContext.getColor(R.color.busy_lamp_busy)), Theme.getColor("@busy_lamp_busy"));
        assertEquals(Integer.valueOf(0x80ff0000), Theme.getColor("#80ff0000"));
        assertNull(Theme.getColor("@no_such_color"));
        assertNull(Theme.getColor("not a colour"));
        assertEquals(Color.TRANSPARENT, Theme.getColorInt("@no_such_color"));

        assertEquals("Via the provider", Theme.getString("@call_through_contact"));
        assertEquals(mContext.getString(R.string.call_integration_title), Strings.get("@call_integration_title"));
        assertEquals("Plain text", Strings.get("Plain text"));
        assertEquals("@no_such_string", Strings.get("@no_such_string"));

        assertEquals(0xff00ff00, ((ColorDrawable) Theme.getDrawable("@avatar")).getColor());
        assertNotNull(Theme.getDrawable("@contact_add"));
        assertNull(Theme.getDrawable("@no_such_drawable"));
    }

    @Test
    public void formsComeByName() {
        assertEquals("@call_through_contact", Theme.getForm("settings").asDict().get("title").asString());
        assertNull(Theme.getForm("no_such_form"));
    }

    @Test
    public void rulesApplyToTheViewsTheyMatchUnlessTheViewsApplyThemThemselves() {
        final LinearLayout root = new LinearLayout(mContext);
        final TextView submit = add(root, new TextView(mContext), R.id.submit);
        final TextView other = add(root, new TextView(mContext), R.id.title);
        final View toolbar = add(root, new View(mContext), R.id.toolbar);
        // themes itself, and its text (id "submit") keeps the look it gives it
        final ProgressButton button = add(root, new ProgressButton(mContext, null), R.id.toolbar);
        final int otherColor = other.getCurrentTextColor();

        Theme.instance().apply(root);

        assertEquals(0xff112233, submit.getCurrentTextColor());
        assertEquals(otherColor, other.getCurrentTextColor());
        assertEquals(0xff0000ff, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertNull(button.getBackground());
        assertEquals(0xff0000ff, ((TextView) button.findViewById(R.id.submit)).getCurrentTextColor());
    }

    private static <T extends View> T add(LinearLayout root, T view, int id) {
        view.setId(id);
        root.addView(view);
        return view;
    }

    private static void put(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
