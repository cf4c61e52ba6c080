/*
 * Backs an expandable list in which each group is one installed package from the supplied list,
 * drawn as its icon and label. Each group has a single child row showing that package's data
 * usage. The child row reads wifi and mobile byte totals from the TrafficHelper singleton, plots
 * them as two horizontal bars in megabytes, shows the combined total in bytes, and wires a button
 * that opens DatausageDetailActivity for the package. Group and child views both look up their
 * package through getItem, so the order of packageList sets the group positions.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.vpn.dryamatotest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Activity context;
    private Map<String, List<String>> laptopCollections;
    List<PackageInfo> packageList;
    PackageManager packageManager;
    /**
     * Created along with the adapter, so it posts to the looper of the thread that built the
     * adapter; updateUI depends on this.
     */
    private Handler handler = new Handler();

    public ExpandableListAdapter(Activity context, Map<String, List<String>> laptopCollections, List<PackageInfo> packageList, PackageManager packageManager) {
        this.context = context;
        this.laptopCollections = laptopCollections;
        this.packageList = packageList;
        this.packageManager = packageManager;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return laptopCollections.get("HP");
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * childPosition is ignored: each group has exactly one child, so the package comes from
     * groupPosition. A recycled convertView is rebound in full (chart data, text and click
     * listener), so nothing from the package it showed before carries over.
     */
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("POC_UI", "getChildView");
        Object obj = getItem(groupPosition);
        final PackageInfo p = (PackageInfo) obj;
        final String applicationName = packageManager.getApplicationLabel(p.applicationInfo).toString();
        LayoutInflater inflater = context.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_traffic, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.txt_traffic_used);
        Button button = (Button) convertView.findViewById(R.id.detail);

        final HorizontalBarChart chart = (HorizontalBarChart) convertView.findViewById(R.id.barchart);

        final String pkgName = p.packageName;
        Log.d("POC_UI","getChildView pkgName:" + pkgName);

        long wifi = TrafficHelper.getInstance(context).getWifiUsedByPackage(pkgName);
        long mobile = TrafficHelper.getInstance(context).getMobileUsedByPackage(pkgName);
        // The chart is hidden only when both counters are zero, and its data is still set below in
        // either case.
        if(wifi > 0 || mobile > 0){
            chart.setVisibility(View.VISIBLE);
        }else{
            chart.setVisibility(View.GONE);
        }
        Log.d("POC_UI","wifi:" + wifi + " mobile:" + mobile);

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        // Bytes become decimal megabytes, so 2,500,000 bytes gives a bar of 2.5. The x indices 0
        // and 1 must follow the order of the WiFi and Mobile labels added below.
        entries.add(new BarEntry(wifi / 1000000.0f, 0));
        entries.add(new BarEntry(mobile / 1000000.0f, 1));

        BarDataSet dataset = new BarDataSet(entries, "# of MB");
        dataset.setBarSpacePercent(50f);
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("WiFi");
        labels.add("Mobile");
        BarData data = new BarData(labels, dataset);
        chart.setData(data);
        chart.setDescription("Data Usage");

        // Shows the raw byte sum of wifi and mobile, not megabytes: 3,000 and 500 give "3500
        // BYTES".
        textView.setText(String.valueOf(TrafficHelper.getInstance(context).getTotalTrafficUsedByPackage(pkgName)) + " BYTES");

        // A new listener is set on every bind, so a recycled row opens details for the package it
        // now shows. The package name is passed under KEY_TRAFFIC_PACKAGE.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DatausageDetailActivity.class);
                intent.putExtra(PackageDataUsageInfo.KEY_TRAFFIC_PACKAGE, pkgName);
                context.startActivity(intent);
            }
        });

        chart.invalidate();

        return convertView;
    }

    /**
     * Posts the text change to the handler's thread, so the TextView is only touched there,
     * whichever thread calls this.
     */
    private void updateUI(final TextView txtview, final long used) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtview.setText(caculateUsed(used));
            }
        });

    }

    /**
     * Values under 1024 come back as the count with a "Bytes" suffix and no space, so 512 becomes
     * "512Bytes".
     */
    private String caculateUsed(long used) {
        Log.d("DETAIL", "data" + used);
        String result = null;
        if (used < 1024) {
            result = String.valueOf(used) + "Bytes";
        } else if (used < Math.pow(used, 2) && used >= 1024) {
            result = String.valueOf(used / 1024) + "KB";
        } else if (used < Math.pow(used, 3) && used >= Math.pow(used, 2)) {
            result = String.valueOf(used / Math.pow(used, 3)) + "MB";
        } else if (used < Math.pow(used, 4) && used >= Math.pow(used, 3)) {
            result = String.valueOf(used / Math.pow(used, 4)) + "GB";
        }
        Log.d("DETAIL", "calcu" + result);

        return result;
    }

    public Object getGroup(int groupPosition) {
        return packageList.get(groupPosition);
    }

    public int getGroupCount() {
        return packageList.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Not an adapter override. Group and child views both use it to get the PackageInfo at a group
     * position, and it throws like List.get for an index outside the list.
     */
    public Object getItem(int position) {
        return packageList.get(position);
    }

    /**
     * Uses the holder pattern: the TextView is found once, when the row is inflated, and cached in
     * the view's tag, so reused rows skip findViewById.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.d("MAPPER", "getGroupView groupPosition:" + groupPosition);
        ViewHolder holder = null;
        LayoutInflater inflater = context.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apklist_item, null);
            holder = new ViewHolder();
            holder.apkName = (TextView) convertView.findViewById(R.id.appname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object obj = getItem(groupPosition);
        final PackageInfo p = (PackageInfo) obj;
        Drawable d = packageManager.getApplicationIcon(p.applicationInfo);
        String label = packageManager.getApplicationLabel(p.applicationInfo).toString();
        // setCompoundDrawables draws the icon at its current bounds, so the bounds must be set
        // first; every icon is drawn at 60 by 60 pixels whatever its intrinsic size.
        d.setBounds(0, 0, 60, 60);
        holder.apkName.setCompoundDrawables(d, null, null, null);
        holder.apkName.setCompoundDrawablePadding(15);
        holder.apkName.setText(label);
        return convertView;
    }

    /**
     * Ids are plain positions, so they stay stable only while packageList keeps its order.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    private class ViewHolder {
        TextView apkName;
    }
}
