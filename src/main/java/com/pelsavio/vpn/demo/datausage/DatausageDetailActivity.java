/*
 * Shows one package's traffic policy and lets the user edit it. onCreate reads the package name
 * from the launching intent, loads its saved quota and policy type from the "DATA" preferences,
 * fills the spinner and quota field, and draws a pie chart of each labelled package's combined
 * Wi-Fi and mobile usage. onSave writes the edited quota and type back and resets the package's
 * notify flag in TrafficHelper when the type changes. It also lifts an existing block through the
 * headless VPN fragment, and it broadcasts a block request at once when a new type 2 quota is
 * already exceeded. A separate debug path dumps logcat to the cache, zips it to external storage
 * and offers the zip through a send chooser.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamatotest.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class DatausageDetailActivity extends Activity implements TmVpnServiceStateCallback
{

    private static final String TAG = "DETAIL";
    private static final String data = "DATA";
    private Spinner spinner;
    /**
     * Policy type being edited. It is the spinner position: 0 means no policy, 1 notify and 2
     * block, matching the codes the service checks.
     */
    private int currType;
    /**
     * Saved quota in bytes for the package, shown in the quota views; it is not the current usage.
     */
    private long currTotal;
    private String currentAppName; // ui name viewable
    private String currentPkg; // current package
    PieChart pieChart; // pie
    private PackageManager packageManager; //package manager
    private TextView textviewQuota; // txtview show curr quota
    private EditText edittextQuota;
    private SharedPreferences settings;
    /**
     * Maps package name to app label. setValus fills it before the chart is drawn, and packages
     * without an entry are left out of the chart.
     */
    private HashMap<String, String> appInfoMap = new HashMap<>();
    /**
     * Added without a view in onCreate and used in onSave to unblock a package.
     */
    private DrYamatoVpnFragment tmDryamatoFrag;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Save handler that takes the clicked View. preType stays 0 when the new type is block, so
     * saving as block always resets the notify flag. Example: changing block (2) to notify (1)
     * reads preType 2, unblocks the package and resets its flag to 0, so the service can alert
     * again under the new policy.
     */
    public void onSave(final View view)
    {
        int preType = 0;
        if (currType != 2) {
            preType = readType(currentPkg);
            if (preType == 2) {
                tmDryamatoFrag.unBlockApp(currentPkg);
            }
        }
        if (preType != currType) {
            TrafficHelper.getInstance(getApplicationContext()).getNotifyMapper().put(currentPkg, 0);
        }
        String strValue = edittextQuota.getText().toString();
        long quota = 0;
        // Empty or non-digit text saves a quota of 0. A digit string too long for a long makes
        // parseLong throw NumberFormatException.
        if (!TextUtils.isEmpty(strValue) && TextUtils.isDigitsOnly(strValue)) {
            quota = Long.parseLong(strValue);
        }
        // Written before forceUpdate and the usage check, so the service's next pass reads the new
        // quota and type.
        writeQuota(currentPkg, quota, currType);
        Log.d(TAG, "saved pkg:" + currentPkg + " quota limit:" + quota + " type:" + currType);
        // force update current usage
        TrafficHelper.getInstance(getApplicationContext()).forceUpdate(currentPkg, currType);
        // trigger usage
        ConcurrentHashMap<String, TrafficData> mapper = TrafficHelper.getInstance(getApplicationContext()).getAggreateMapper();

        // Blocks at once instead of waiting for the service's next pass. The uid lookup needs the
        // package to already have an aggregate entry.
        if (currType == 2) {
            if (TrafficHelper.getInstance(getApplicationContext()).getTotalTrafficUsedByPackage(currentPkg) > quota) {
                Intent intent = new Intent("action_package_policy");
                intent.putExtra("traffic_package", currentPkg);
                intent.putExtra("package_policy_type", currType);
                intent.putExtra("traffic_pkg_uid", mapper.get(currentPkg).uid);
                getApplicationContext().sendBroadcast(intent);
            }
        }
        finish();
    }

    /**
     * Uses the same layout as the service: type under the package name plus "_type" and quota
     * under the package name, both 0 when unset.
     */
    public int readType(String Package)
    {
        settings = getSharedPreferences(data, 0);
        return settings.getInt(Package + "_type", 0);
    }

    public long readQuota(String Package)
    {
        settings = getSharedPreferences(data, 0);
        return settings.getLong(Package, 0);
    }

    /**
     * commit writes synchronously, so the values are stored before onSave goes on to update usage.
     */
    public void writeQuota(String Package, long quota, int type)
    {
        settings = getSharedPreferences(data, 0);
        settings.edit().putLong(Package, quota).putInt(Package + "_type", type).commit();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_details);
        Log.d(TAG, "testing app launch");
        // The package name comes only from the "traffic_package" extra, and everything below is
        // keyed on it.
        currentPkg = getIntent().getStringExtra("traffic_package");
        Log.d("MAPPER", "passed pkg:" + currentPkg);
        findViews();
        // Loaded before setValus, which fills the views from these two fields.
        currTotal = readQuota(currentPkg);
        currType = readType(currentPkg);
        setValus();

        // Added without a container, the fragment runs with no UI. commit only schedules the
        // transaction, and the callback is registered right after.
        tmDryamatoFrag = new DrYamatoVpnFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(tmDryamatoFrag, "TmVPNFrag");
        transaction.commit();

        tmDryamatoFrag.registerVPNStateCallback(this);
    }

    /**
     * The VPN state callbacks are required by the interface and do nothing here.
     */
    @Override
    public void tmVpnServiceReady(final IRemoteTmVPNService mService)
    {

    }

    @Override
    public void tmVpnServiceError(final int errCode)
    {

    }

    @Override
    public void vpnServiceStateChange(final int state)
    {

    }

    @Override
    public void vpnServiceStateReady(final VpnStateService mService)
    {

    }

    /**
     * Fills the form from the saved values, then builds the package-to-label map and draws the
     * chart, which depends on that map.
     */
    private void setValus()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.traffic_action, R.layout.policy_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The selected position becomes the policy type directly, so the order of the
                // traffic_action array must match the type codes.
                currType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // A saved quota of 0 leaves both quota views at their layout defaults.
        if (currTotal > 0) {
            textviewQuota.setText(String.valueOf(currTotal) + " BYTES");
            edittextQuota.setText(String.valueOf(currTotal));
        }

        // Position 0 is the spinner's initial selection, so only types above 0 need to be set.
        if (currType > 0) {
            spinner.setSelection(currType);
        }

        // refine existing usage
        packageManager = getPackageManager();
        // Each installed package's label is looked up here; any package missing from this list
        // gets no slice in the chart.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo packageInfo : packages) {
            String name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            appInfoMap.put(packageInfo.packageName, packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
            Log.d("MAPPER", "pkg: " + packageInfo.packageName + " put app name:" + name);
        }

        renderPiechart();
        // end refine existing usage
    }

    /**
     * Adds each package's Wi-Fi and mobile totals, keeping only positive ones, then turns labelled
     * packages into pie entries as fractions of the sum over all packages, labelled or not.
     * Example: Wi-Fi A 300, mobile A 200 and mobile B 500 give A 500, B 500 and a total of 1000,
     * so each slice is 0.5. If B had no label, A's slice would still be 0.5.
     */
    private void renderPiechart()
    {
        // setup pie
        Log.d("MAPPER", "renderPiechart");
        ConcurrentHashMap<String, TrafficData> wifiMapper = TrafficHelper.getInstance(getApplicationContext()).getWifiMapper();
        ConcurrentHashMap<String, TrafficData> mobileMapper = TrafficHelper.getInstance(getApplicationContext()).getMobileMapper();
        ConcurrentHashMap<String, Long> usageMap = new ConcurrentHashMap<>();
        String key;
        TrafficData data;
        long globalTotal = 0;
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        for (Iterator it = wifiMapper.keySet().iterator(); it.hasNext(); ) {
            key = ((String) it.next());
            data = wifiMapper.get(key);

            if (data.currentTotal > 0) {
                globalTotal += data.currentTotal;
                usageMap.put(key, data.currentTotal);
            }
        }

        for (Iterator it2 = mobileMapper.keySet().iterator(); it2.hasNext(); ) {
            key = ((String) it2.next());
            TrafficData data2 = mobileMapper.get(key);

            if (data2.currentTotal > 0) {
                globalTotal += data2.currentTotal;
                // A package seen on both networks gets the sum of its totals, not the mobile
                // figure alone.
                if (usageMap.containsKey(key)) {
                    long trafficUsed = usageMap.get(key);
                    usageMap.put(key, (data2.currentTotal) + trafficUsed);
                }
                else {
                    usageMap.put(key, data2.currentTotal);
                }
            }
        }

        // index ends as the position of the current package among the chart entries, or stays -1
        // when that package has no labelled usage.
        int index = -1;
        int count = 0;

        // count numbers the entries in iteration order and pairs each label in xVals with its
        // value in yVals. ConcurrentHashMap keeps no fixed order, so the slice order can change
        // between openings.
        for (Iterator it3 = usageMap.keySet().iterator(); it3.hasNext(); ) {
            key = ((String) it3.next());
            Log.d("MAPPER", " pie chart label name:" + appInfoMap.get(key));
            Log.d("MAPPER", "currPkg:" + currentPkg + " key:" + key);
            if (appInfoMap.get(key) != null) {

                if (key.equals(currentPkg)) {
                    index = count;
                }

                xVals.add(appInfoMap.get(key));
                float pkgUsage = usageMap.get(key);
                String dataText = String.valueOf(usageMap.get(key));
                float totalUsage = (float) globalTotal;
                Log.d("MAPPER", "total: " + globalTotal + " data.currentTotal:" + dataText + " portpkg data:" + (pkgUsage / totalUsage));
                // globalTotal is at least this package's total, so each value lies between 0 and
                // 1.
                yVals.add(new Entry((float) usageMap.get(key) / globalTotal, count));
                count++;
            }
        }
        Log.d("MAPPER", "label size:" + xVals.size() + " entry size:" + yVals.size());
        PieDataSet dataSet = new PieDataSet(yVals, "traffic usage");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        pieChart.animateY(3000);
        PieData pieData = new PieData(xVals, dataSet);
        pieData.setHighlightEnabled(true);
        Log.d("MAPPER", " Get INDEX:" + index);
        // The highlight is built from index, which is -1 when the current package has no slice.
        Highlight[] highLight = {new Highlight(index, index)};
        // Percent mode makes the chart show each fraction as a percentage.
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("App's Traffic Usage");
        pieChart.highlightValues(highLight);
        pieChart.setData(pieData);

    }

    /**
     * Must run after setContentView and before setValus, which uses all four views.
     */
    private void findViews()
    {
        spinner = (Spinner) findViewById(R.id.spinnerAction);
        textviewQuota = (TextView) findViewById(R.id.txtviewQuota);
        edittextQuota = (EditText) findViewById(R.id.edittextQuota);
        pieChart = (PieChart) findViewById(R.id.chart);
    }

    protected void onPasue()
    {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int req, final int status, final Intent data)
    {
        super.onActivityResult(req, status, data);
        Log.e(TAG, "onActivity, : req:" + req);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Shows a toast at once. After 100 ms it dumps the current logcat buffer into a cache file,
     * zips that file to the external storage root and opens a chooser to send the zip. The delayed
     * work runs on the Handler of the calling thread, so when called from the UI thread the log
     * copy runs there too.
     */
    private void sendDebug()
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(DatausageDetailActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    String path = getCacheDir().getAbsolutePath();
                    // -d makes logcat print the buffered log and exit, so the read loop below
                    // ends. -v long prints each entry under its own header line.
                    Process process = Runtime.getRuntime().exec("logcat -d -v long");
                    File file = new File(path, "YAMAYO_1.5_DebugLog.txt");

                    Log.d(TAG, "Preparing debug log collection. file: " + file.getAbsolutePath());
                    // Any earlier dump is deleted, so the file holds only this run's log.
                    if (file.exists())
                        file.delete();

                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    PrintStream printStream = new PrintStream(fos);

                    InputStreamReader inputStream = new InputStreamReader(process.getInputStream());
                    BufferedReader reader = new BufferedReader(inputStream);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        printStream.println(line);
                    }
                    reader.close();

                    inputStream.close();

                    // The print stream is closed before compressing, so every line is flushed to
                    // the file the zip reads.
                    printStream.close();

                    fos.close();

                    compressFile(file.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");

                    // The chooser intent attaches the zip as a file URI from external storage and
                    // puts the build's version string in the subject.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev_one@mail.example", "dev_two@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip")));
                    startActivity(Intent.createChooser(emailIntent, "send email"));

                    Log.d(TAG, "Email debug log finished");

                } catch (IOException e) {
                    // An IOException at any step is printed, and the remaining steps, including
                    // the chooser, are skipped.
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Writes inputFile as a single zip entry named after its last path segment, copying it in
     * 2048-byte chunks. Errors are printed instead of thrown, so the caller cannot tell whether
     * the zip was written.
     */
    private void compressFile(String inputFile, String outFile)
    {
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));

            byte data[] = new byte[2048];
            int count = 0;
            BufferedInputStream origin = null;

            FileInputStream fi = new FileInputStream(inputFile);
            origin = new BufferedInputStream(fi, 2048);

            try {
                out.putNextEntry(new ZipEntry(inputFile.substring(inputFile.lastIndexOf("/") + 1)));
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                origin.close();
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and only forwards to sendDebug.
     */
    public void onSendDebug(View v)
    {
        // send debug
        sendDebug();
    }
}
