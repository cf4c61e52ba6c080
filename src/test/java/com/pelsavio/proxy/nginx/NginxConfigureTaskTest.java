/*
 * Generates the local proxy's configuration with NginxConfigureTask into a temporary folder and
 * searches its text for what the products enabled in VpnSqliteAdapter add. setUp switches every
 * product off, creates the folders and runs doInBackground before each test. generate() then
 * rereads the enabled products and writes the file. tearDown restores the static
 * MUPAccount.authKey and switches the products off again, since both outlive a single test.
 */
package com.pelsavio.proxy.nginx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.mup.MUPAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The local proxy's configuration for the products enabled in the module's database.
 */
@RunWith(RobolectricTestRunner.class)
public class NginxConfigureTaskTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private VpnSqliteAdapter mDb;
    private NginxConfigureTask mTask;

    @Before
    public void setUp() {
        mDb = VpnSqliteAdapter.getInstance(mApp);
        // Starting from no enabled products means only what a test enables shows up in the config.
        disableAllProducts();
        // As NginxService does when it is made: the folders first, then the task.
        mTask = new NginxConfigureTask(new File(mTmp.getRoot(), "nginx"));
        mTask.startCreateFolder();
        assertTrue(mTask.doInBackground());
    }

    @After
    public void tearDown() {
        // Puts back the static key value that the DirectPass test changes.
        MUPAccount.authKey = "X-YAMATO-AUTHKEY";
        disableAllProducts();
    }

    private void disableAllProducts() {
        for (VpnSqliteAdapter.ProductInfo p : mDb.getProductList()) {
            // Each product is rewritten with its own version, only its enabled flag changing.
            mDb.setEnableProduct2DB(p.productName, false, p.version);
        }
    }

    @Test
    public void mobileSecurityTurnsUrlInspectionOnInBothProxies() throws Exception {
        mDb.setEnableProduct2DB("com.pelsavio.tmms", true, "1.0");

        String conf = generate();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences even
        // when the text ends with one: two occurrences give three pieces.
        assertEquals(2, conf.split("url_inspect on;", -1).length - 1);
        assertTrue(conf.contains("listen   127.0.0.1:35428;"));
        assertTrue(conf.contains("listen   127.0.0.1:35429 default ssl;"));
        assertTrue(conf.contains("resolver  8.8.8.8 8.8.4.4 valid=3600s;"));
        assertTrue(new File(mTmp.getRoot(), "nginx/conf/mime.types").isFile());
        // With only this product enabled, no DirectPass server block is written.
        assertFalse(conf.contains("server_name  dp-server.example"));
    }

    @Test
    public void directPassNeedsAnAccountBeforeItsServerBlock() throws Exception {
        mDb.setEnableProduct2DB("com.pelsavio.directpass", true, "1.0");
        // Enabled but without an account key, DirectPass still gets no server block.
        assertFalse(generate().contains("server_name  dp-server.example"));

        MUPAccount.authKey = "key-1";
        String conf = generate();
        assertTrue(conf.contains("server_name  dp-server.example"));
        // The key set just above goes into the proxied requests' header.
        assertTrue(conf.contains("proxy_set_header X-YAMATO-AUTHKEY key-1;"));
        assertTrue(conf.contains("url_inspect off;"));
        assertTrue(new File(mTmp.getRoot(), "nginx/conf/certs/dp.crt").isFile());
    }

    private String generate() throws Exception {
        // Rereads the enabled products first, so each generation reflects what the test just
        // changed in the database.
        mTask.checkEnableProduct(mApp);
        assertTrue(mTask.generateNginxConfig(true));
        return new String(Files.readAllBytes(mTask.getNginxConfLocation().toPath()), "UTF-8");
    }
}
