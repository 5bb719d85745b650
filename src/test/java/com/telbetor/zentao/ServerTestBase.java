package com.telbetor.zentao;

import android.app.Activity;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.Entity;
import com.telbetor.zentao.data.EntityAction;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.network.ZentaoAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
