/*
 * Builds a fixed catalogue of gateway profiles when the class loads and exposes it through shared
 * static collections: an ordered list for display and a map keyed by gateway host for lookup. The
 * static initializer creates each profile, sets its certificate server URL and sometimes a
 * pagespeed URL, and uses one host string as gateway, name and map key. getVPNProfileList hands
 * out the list and getVPNProfile reads the map. addVPNProfile writes only to the map, so the two
 * collections can differ. Three hosts are registered twice, so the list ends with 27 entries while
 * the map holds 24 keys.
 */
package com.pelsavio.vpn.dryamato.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class YamatoVPNProfileManager {
    /**
     * Keyed by gateway host. HashMap.put replaces the value when a key repeats, so for a host
     * registered twice this map holds the later profile object.
     */
    public static HashMap<String, YamatoVPNProfile> vpnProfileMap = new HashMap<String, YamatoVPNProfile>();
    public static ArrayList<YamatoVPNProfile> vpnProfileArrayList = new ArrayList<YamatoVPNProfile>();
    public static String currentGateWay = null;
    /**
     * Keeps every profile the static block appends, duplicates included, in registration order.
     * getVPNProfileList returns this same instance.
     */
    public static ArrayList<YamatoVPNProfile> vpnList = new ArrayList<YamatoVPNProfile>();

    /**
     * Plain map lookup that returns null when no profile is stored under the key. For
     * "gw.vpn-service.example" it returns the second profile built for that host, whose
     * pagespeedServerURL is null, not the first one that carries a pagespeed URL.
     */
    public static YamatoVPNProfile getVPNProfile(String key) {
        return vpnProfileMap.get(key);
    }

    /**
     * Logs each profile's gateway at debug level, then returns the shared list itself. A caller
     * that adds or removes elements changes what every later caller sees. Profiles added through
     * addVPNProfile never appear here.
     */
    public static ArrayList<YamatoVPNProfile> getVPNProfileList() {
        for (YamatoVPNProfile profile : vpnList) {
            Log.d("DEBUG", "gateway:" + profile.getGateway());
        }
        return vpnList;
    }

    /**
     * Writes only to the map. A new key becomes findable by getVPNProfile but is not listed by
     * getVPNProfileList, and an existing key, such as a preset host, has its profile replaced.
     */
    public static void addVPNProfile(String key, YamatoVPNProfile vpnProfile) {
        vpnProfileMap.put(key, vpnProfile);
    }

    static {
        // Runs once, when the class is first initialized. Every block follows one pattern: a new
        // profile, its cert URL, gateway and name set to the same host, then an append to vpnList
        // and a put into vpnProfileMap under that host. The list order is therefore the order
        // written here.
        YamatoVPNProfile h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://h-alpha-cert.vpn-service.example";
        // The first eight profiles all carry this same pagespeed admin URL. From the gw.alpha
        // entry onward the field is never set and stays null.
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("dev.vpn-service.example");
        h_gwProfile.setName("dev.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("dev.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://alpha-cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("alpha.vpn-service.example");
        h_gwProfile.setName("alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("alpha.vpn-service.example", h_gwProfile);

        // First registration of gw.beta. The later gw.beta block overwrites its map entry, but
        // this object stays in vpnList at this position.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://cert.beta.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("gw.beta.vpn-service.example");
        h_gwProfile.setName("gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("gw.beta.vpn-service.example", h_gwProfile);


        // First registration of gw. The later gw block overwrites its map entry, but this object
        // remains in the list.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("gw.vpn-service.example");
        h_gwProfile.setName("gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("gw.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        // Uses the same cert URL as the dev profile above, so two profiles name one cert server.
        h_gwProfile.certServerURL= "https://h-alpha-cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("h-alpha.vpn-service.example");
        h_gwProfile.setName("h-alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("h-alpha.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://h-beta-cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("h-beta.vpn-service.example");
        h_gwProfile.setName("h-beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("h-beta.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://h-cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("h-gw.vpn-service.example");
        h_gwProfile.setName("h-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("h-gw.vpn-service.example", h_gwProfile);

        // Repeats the previous h-gw block field for field. vpnList gets two distinct objects with
        // equal values for this host, and the map keeps only this second one.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://h-cert.vpn-service.example";
        h_gwProfile.pagespeedServerURL = "http://dev-ps.vpn-service.example:8000/pagespeed_admin/";
        h_gwProfile.setGateway("h-gw.vpn-service.example");
        h_gwProfile.setName("h-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("h-gw.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://cert.alpha.vpn-service.example";
        h_gwProfile.setGateway("gw.alpha.vpn-service.example");
        h_gwProfile.setName("gw.alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("gw.alpha.vpn-service.example", h_gwProfile);

        // Second gw.beta registration, this time without a pagespeed URL. Its put replaces the
        // earlier map entry, so getVPNProfile("gw.beta.vpn-service.example") returns this object.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://cert.beta.vpn-service.example";
        h_gwProfile.setGateway("gw.beta.vpn-service.example");
        h_gwProfile.setName("gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("gw.beta.vpn-service.example", h_gwProfile);

        // Second gw registration, again without a pagespeed URL. It replaces the map entry from
        // the first gw block.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://cert.vpn-service.example";
        h_gwProfile.setGateway("gw.vpn-service.example");
        h_gwProfile.setName("gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("gw.vpn-service.example", h_gwProfile);


        /************* Taiwan *********************/
        h_gwProfile = new YamatoVPNProfile();
        // From here each region mostly registers three hosts in the order alpha, beta, then the
        // bare domain, each paired with the cert URL that has the same suffix.
        h_gwProfile.certServerURL= "https://tw-south1-cert.alpha.vpn-service.example";
        h_gwProfile.setGateway("tw-south1-gw.alpha.vpn-service.example");
        h_gwProfile.setName("tw-south1-gw.alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("tw-south1-gw.alpha.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://tw-south1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("tw-south1-gw.beta.vpn-service.example");
        h_gwProfile.setName("tw-south1-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("tw-south1-gw.beta.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://tw-south1-cert.vpn-service.example";
        h_gwProfile.setGateway("tw-south1-gw.vpn-service.example");
        h_gwProfile.setName("tw-south1-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("tw-south1-gw.vpn-service.example", h_gwProfile);


        /************* US West1 *********************/
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://us-west1-cert.alpha.vpn-service.example";
        h_gwProfile.setGateway("us-west1-gw.alpha.vpn-service.example");
        h_gwProfile.setName("us-west1-gw.alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-gw.alpha.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://us-west1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("us-west1-gw.beta.vpn-service.example");
        h_gwProfile.setName("us-west1-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-gw.beta.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://us-west1-cert.vpn-service.example";
        h_gwProfile.setGateway("us-west1-gw.vpn-service.example");
        h_gwProfile.setName("us-west1-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-gw.vpn-service.example", h_gwProfile);

        /************* US West1 Xone *********************/

        h_gwProfile = new YamatoVPNProfile();
        // The xone gateways have no cert host of their own. Each one points at the us-west1 cert
        // URL with the same suffix, so two profiles share every us-west1 cert URL.
        h_gwProfile.certServerURL= "https://us-west1-cert.alpha.vpn-service.example";
        h_gwProfile.setGateway("us-west1-xone-gw.alpha.vpn-service.example");
        h_gwProfile.setName("us-west1-xone-gw.alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-xone-gw.alpha.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://us-west1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("us-west1-xone-gw.beta.vpn-service.example");
        h_gwProfile.setName("us-west1-xone-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-xone-gw.beta.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://us-west1-cert.vpn-service.example";
        h_gwProfile.setGateway("us-west1-xone-gw.vpn-service.example");
        h_gwProfile.setName("us-west1-xone-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("us-west1-xone-gw.vpn-service.example", h_gwProfile);


        /************ AU south1  *******************************/
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://au-south1-cert.alpha.vpn-service.example";
        h_gwProfile.setGateway("au-south1-gw.alpha.vpn-service.example");
        h_gwProfile.setName("au-south1-gw.alpha.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("au-south1-gw.alpha.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://au-south1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("au-south1-gw.beta.vpn-service.example");
        h_gwProfile.setName("au-south1-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("au-south1-gw.beta.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://au-south1-cert.vpn-service.example";
        h_gwProfile.setGateway("au-south1-gw.vpn-service.example");
        h_gwProfile.setName("au-south1-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("au-south1-gw.vpn-service.example", h_gwProfile);

        /************ New Zealand  *******************************/
        h_gwProfile = new YamatoVPNProfile();
        // The New Zealand gateways reuse the au-south1 cert URLs, and only the bare and beta hosts
        // are registered, with no alpha entry.
        h_gwProfile.certServerURL= "https://au-south1-cert.vpn-service.example";
        h_gwProfile.setGateway("nz-spark1-gw.vpn-service.example");
        h_gwProfile.setName("nz-spark1-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("nz-spark1-gw.vpn-service.example", h_gwProfile);

        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://au-south1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("nz-spark1-gw.beta.vpn-service.example");
        h_gwProfile.setName("nz-spark1-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("nz-spark1-gw.beta.vpn-service.example", h_gwProfile);



        /************ Singapore *******************************/
        h_gwProfile = new YamatoVPNProfile();
        // Singapore also has no alpha entry and lists the bare host before beta, the reverse of
        // the other regions.
        h_gwProfile.certServerURL= "https://sg-south1-cert.vpn-service.example";
        h_gwProfile.setGateway("sg-south1-gw.vpn-service.example");
        h_gwProfile.setName("sg-south1-gw.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("sg-south1-gw.vpn-service.example", h_gwProfile);

        // Last entry. After it the list holds 27 profiles and the map 24 keys, because each of the
        // three repeated hosts (gw.beta, gw, h-gw) counts once in the map.
        h_gwProfile = new YamatoVPNProfile();
        h_gwProfile.certServerURL= "https://sg-south1-cert.beta.vpn-service.example";
        h_gwProfile.setGateway("sg-south1-gw.beta.vpn-service.example");
        h_gwProfile.setName("sg-south1-gw.beta.vpn-service.example");
        vpnList.add(h_gwProfile);
        vpnProfileMap.put("sg-south1-gw.beta.vpn-service.example", h_gwProfile);
    }
}
