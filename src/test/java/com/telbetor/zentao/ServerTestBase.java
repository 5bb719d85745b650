package com.telbetor.zentao;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.Entity;
import com.telbetor.zentao.data.EntityAction;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import stubs.ZentaoStubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on a free loopback port and signs in as admin, as the sign-in screen
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ZentaoApplication app;
    /** The screen that hands actions to the handler, as an entity screen would. */
    protected Activity host;
    protected HttpServer server;
    protected String address;

    @Before
    public void startServer() throws Exception {
        startServer("12.0");
    }

    /**
     * (Re)starts the stand-in with its data file, reporting the given server version.
     */
    protected void startServer(String version) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        Path data = Files.createTempFile("data", ".tsv");
        Files.writeString(data, Files.readString(Paths.get("stubs/data.tsv")).replace("version\t12.0", "version\t" + version));
        app = (ZentaoApplication) RuntimeEnvironment.getApplication();
        server = ZentaoStubServer.start(0, data);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        assertTrue(ZentaoAPI.login(app, address, "admin", "123456").getResult());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected EntityActionWithContext action(EntityType type, ActionType actionType, int entityId) {
        return new EntityAction(type, actionType, null, null).toActionWithContext(host, load(type, entityId));
    }

    /**
     * The item as the server now holds it: signs in again, which pulls it into the DAO.
     */
    protected Entity serverItem(EntityType type, int id) {
        ZentaoAPI.login(app, address, "admin", "123456");
        return load(type, id);
    }

    /**
     * Hands the action to the handler and starts the screen it asked for, as Android would.
     */
    protected <T extends Activity> T startScreen(Class<T> screenClass, EntityActionWithContext action) {
        assertTrue(ZentaoActionHandler.handle(action).getResult());
        return Robolectric.buildActivity(screenClass, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * The form row titled so (after its icon, if any): its title view, then its control.
     */
    protected static LinearLayout cell(Activity screen, String title) {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof LinearLayout && ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString().replace(" *", "").matches("(. )?" + title)) {
                return (LinearLayout) row;
            }
        }
        return null;
    }

    protected static void type(Activity screen, String title, String text) {
        ((EditText) cell(screen, title).getChildAt(1)).setText(text);
    }

    /**
     * Picks the option with the label in a single-choice row, or ticks it in a multiple-choice row;
     * waits for the label to be offered (options may load from the server).
     */
    protected static void pick(Activity screen, String title, String label) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return position(cell(screen, title).getChildAt(1), label) >= 0;
            }
        });
        View control = cell(screen, title).getChildAt(1);
        if (control instanceof Spinner) {
            ((Spinner) control).setSelection(position(control, label));
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            ((CheckBox) ((ViewGroup) control).getChildAt(position(control, label))).setChecked(true);
        }
    }

    private static int position(View control, String label) {
        int count = control instanceof Spinner ? ((Spinner) control).getCount() : ((ViewGroup) control).getChildCount();
        for (int i = 0; i < count; i++) {
            Object item = control instanceof Spinner ? ((Spinner) control).getItemAtPosition(i) : ((CheckBox) ((ViewGroup) control).getChildAt(i)).getText();
            if (label.equals(item.toString())) {
                return i;
            }
        }
        return -1;
    }

    protected static void pickDate(Activity screen, String title, int year, int month, int day) {
        cell(screen, title).getChildAt(1).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits the form; the message it shows when it stays open, or null when it closed with
     * RESULT_OK.
     */
    protected static String submit(Activity screen) throws InterruptedException {
        ShadowToast.reset();
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(!screen.isFinishing() || shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        return ShadowToast.getTextOfLatestToast();
    }

    protected String history(EntityType type, int id) {
        return String.valueOf(ZentaoAPI.getData(ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "api");
            put("method", "getHistory");
            put("type", type.name());
            put("id", String.valueOf(id));
        }}, app.getUser())));
    }

    protected Entity load(EntityType type, int id) {
        DAO dao = new DAO(app);
        Entity entity = DataEntityFactory.create(type, dao.query(type, id));
        dao.close();
        return entity;
    }
}
