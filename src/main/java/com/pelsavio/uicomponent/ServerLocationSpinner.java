/*
 * Shows the name of the selected server location inside an inflated layout, and holds the selected
 * and recommended server codes that the host screen sets and reads. The server list lives in a
 * static list shared by every instance and is refilled by updateServerList. The nested
 * LocationSpinnerAdapter renders its own separate list into rows with a flag, name, selection and
 * recommendation marks, and a maintenance state. SavedState keeps the selected and first
 * recommended values across view state restoration.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.pelsavio.model.Server;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ServerLocationSpinner extends ConstraintLayout {

    private TextView mSelected;

    private String selectedServerCode;
    private String recommendedServer;
    private String recommendedServer2nd;

    /**
     * Static and public, so all instances and any code that reads it share one list;
     * updateServerList replaces the contents in place and keeps the same reference.
     */
    public static List<Server> SERVERS = new ArrayList<>();

    public ServerLocationSpinner(Context context) {
        this(context, null);
    }

    public ServerLocationSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServerLocationSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context)
                .inflate(R.layout.layout_server_location, this);

        mSelected = findViewById(R.id.tv_selected_server_location);
    }

    public void updateServerList(List<Server> servers, String fixSelection){

        SERVERS.clear();
        SERVERS.addAll(servers);

        // fixSelection is stored as given, even when null or empty, unlike in
        // setSelectedServerCode.
        this.selectedServerCode = fixSelection;
        updateSelectionContent();
    }

    public void setRecommendedServer(String recommended){
        recommendedServer = recommended;
    }

    public String getRecommendedServer(){
        return recommendedServer;
    }

    public void setRecommendedServer2nd(String recommended){
        this.recommendedServer2nd = recommended;
    }

    public String getRecommendedServer2nd(){
        return recommendedServer2nd;
    }

    public String getSelectedServerCode(){
        return selectedServerCode;
    }

    public boolean setSelectedServerCode(String serverCode){
        // Null or empty codes are rejected: the selection and label stay unchanged and false is
        // returned.
        if(!TextUtils.isEmpty(serverCode)){
            selectedServerCode = serverCode;
            updateSelectionContent();
            return true;
        }

        return false;
    }

    public void setServerMaintained(boolean isMaintained){

        // Only recolors the selected label; the stored selection is kept.
        mSelected.setTextColor(ContextCompat.getColor(getContext(), isMaintained ? R.color.disabled_text_color : R.color.normal_text_color));
    }

    private void updateSelectionContent(){
        // Skipped if the layout has no such view; otherwise the label shows the name
        // ServerListHelper.convertCode2Name gives for the code.
        if(mSelected != null){
            mSelected.setText(ServerListHelper.convertCode2Name(selectedServerCode));
        }
    }

    /**
     * Adapter over its own list, set with setServers. setServers and setRecommendPosition do not
     * notify observers, so callers must trigger a refresh themselves. setSelectedServerCode
     * notifies only when the code actually changes.
     */
    static public class LocationSpinnerAdapter extends BaseAdapter{

        final private Context context;

        private List<Server> serverList;
        private String recommend;
        private String selectedServerCode;
        public LocationSpinnerAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the count gives getItem no position to fetch.
            return serverList == null ? 0 : serverList.size();
        }

        @Override
        public Server getItem(int position) {
            return serverList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is passed in, and its
            // ViewHolder is kept in the view's tag for reuse.
            if(view == null){
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_server_location, null);

                holder = new ViewHolder(view);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            final Server server = getItem(position);

            // A maintained server never shows the selection or recommendation mark; the selection
            // matches by server code, while the recommendation matches by server name.
            holder.mImgSelected.setVisibility(!server.getMaintained() && TextUtils.equals(server.getServerCode(), selectedServerCode) ? VISIBLE : GONE);
            holder.mImgRecommend.setVisibility(TextUtils.equals(recommend, server.getServerName()) && !server.getMaintained() ? VISIBLE : GONE);
            holder.mTvLocation.setText(server.getServerName());

            if(server.getMaintained()) {
                holder.mTvLocation.setTextColor(ContextCompat.getColor(context, R.color.disabled_text_color));
                holder.mTvMaintained.setVisibility(VISIBLE);
            }else{
                holder.mTvLocation.setTextColor(ContextCompat.getColor(context, R.color.normal_text_color));
                holder.mTvMaintained.setVisibility(GONE);
            }

            // The flag drawable is looked up by name; for example, country code de gives flag_de.
            // A non-positive id shows a transparent drawable so a recycled row drops its previous
            // flag.
            final int flag = Utils.getDrawableResource(context, "flag_" + server.getCountryCode());
            if(flag > 0){
                holder.mImgFlag.setImageResource(flag);
            }else{
                holder.mImgFlag.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            return view;
        }

        public void setServers(List<Server> serverList){
            this.serverList = serverList;
        }

        public void setRecommendPosition(String recommend){
            this.recommend = recommend;
        }

        public void setSelectedServerCode(String code){
            // TextUtils.equals treats two nulls as equal, so setting the same code again causes no
            // redraw.
            if(!TextUtils.equals(selectedServerCode, code)) {
                selectedServerCode = code;
                notifyDataSetChanged();
            }
        }

        /**
         *
         * @param maintainedSet the set of maintained Server
         */
        public void updateMaintenanceServers(Set<String> maintainedSet){

            Log.d(getClass().getSimpleName(), "updateMaintenanceServers");
            // Only marks servers as maintained and never clears the flag. It changes the Server
            // objects themselves, so anything else holding them sees the change. serverList and
            // maintainedSet must be non-null.
            for(int i = 0; i < serverList.size(); i++){
                Server server = serverList.get(i);

                if(maintainedSet.contains(server.getServerCode())){
                    Log.d(getClass().getSimpleName(), server.getServerCode());
                    server.setMaintained(true);
                }
            }

            // Reorders the list in place by the MaintenanceCmp rule before the redraw.
            Collections.sort(serverList, new ServerListHelper.MaintenanceCmp());
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's subviews so getView skips repeated findViewById lookups on recycled rows.
     */
    static class ViewHolder{

        TextView mTvLocation;

        TextView mImgRecommend;

        ImageView mImgSelected;

        ImageView mImgFlag;

        TextView mTvMaintained;

        ViewHolder(View view){
            mTvLocation = view.findViewById(R.id.text_location);
            mImgRecommend = view.findViewById(R.id.img_recommend);
            mImgSelected = view.findViewById(R.id.img_selected);
            mImgFlag = view.findViewById(R.id.img_flag);
            mTvMaintained = view.findViewById(R.id.text_maintained);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable state = super.onSaveInstanceState();

        SavedState stateData = new SavedState(state);

        // recommendedServer2nd is not saved, so it is lost when the view state is restored.
        stateData.selected = selectedServerCode;
        stateData.recommended = recommendedServer;

        return stateData;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // State saved by another class is passed straight to the superclass.
        if(!(state instanceof SavedState)){
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState stateData = (SavedState)state;

        super.onRestoreInstanceState(stateData.getSuperState());

        // Null fields leave the current values in place.
        if(stateData.selected != null){
            selectedServerCode = stateData.selected;
            updateSelectionContent();
        }

        if(stateData.recommended != null){
            recommendedServer = stateData.recommended;
        }

    }

    private static class SavedState extends BaseSavedState{

        private String selected;
        private String recommended;

        public SavedState(Parcelable state){
            super(state);
        }

        private SavedState(Parcel src){
            super(src);

            // Reads must follow the write order in writeToParcel, recommended then selected;
            // changing the order on only one side would swap the two values.
            recommended = src.readString();
            selected = src.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flag){
            super.writeToParcel(out, flag);
            out.writeString(recommended);
            out.writeString(selected);
        }

        /**
         * Parcelable requires this so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
