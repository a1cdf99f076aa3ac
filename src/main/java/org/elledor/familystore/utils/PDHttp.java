/*
 * Builds the addresses for the app's donor web API, sends GET, POST and PUT requests to them and
 * returns the parsed JSON. A lazily created singleton reads the environment flags from string
 * resources, fills the state and territory tables, and then works out the API domain. It uses the
 * donor's zip through a zip-info lookup, or else the donor's state or the device's location. The
 * chosen territory is saved to the app settings as a number from 1 to 4. Each request method
 * checks connectivity first, then asks getApiUrl for the address, which rebuilds the path when the
 * donor's zip differs from the one last used.
 */
package org.elledor.familystore.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;
import org.elledor.familystore.PDApp;
import org.elledor.familystore.R;
import org.elledor.familystore.exceptions.PDNetworkNotAvailableException;
import org.elledor.familystore.models.PDRepo;

@SuppressWarnings("ResourceType")
public final class PDHttp {

    /**
     * Created by instance() on first use and then reused.
     */
    private static PDHttp instance = null;
    /**
     * Maps a territory key (DEV, TEST, a letter code or a numeric zip-service id) to a domain plus
     * path with no protocol; filled by initTerritories.
     */
    private Hashtable<String, String> territoryServers;


    /**
     * These defaults target production over https; the constructor switches them to http and the
     * dev domain for development, or to the test domain (still https) for test.
     */
    private String dssApiProtocol = "https";
    /**
     * Ends with ZipCode=, so getZipApiUrl only has to append the zip after protocol plus this
     * path.
     */
    private String dssApiZipUrlPath = "://" + PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/zipinfo/GetZipInfo?IsVehicleLookup=false&ZipCode=";

    /**
     * Domain picked by buildApiPath; dssApiUrl is formed as protocol + "://" + this value.
     */
    private String dssApiDomain = null;
    private String dssApiPath = null;
    private String dssApiUrl = null;
    private String dssPickupApiUrl = null;

    /**
     * The state and zip last read from the donor profile; getApiUrl compares dssApiDomainZip with
     * the current donor zip to decide whether to rebuild the path.
     */
    private String dssApiDomainState = null;
    private String dssApiDomainZip = null;

    /**
     * Maps a two-letter abbreviation to the state's lower-case name and its territory letter code;
     * filled by initStates.
     */
    private Hashtable<String, StateMeta> states;

    /**
     * Read from string resources in the constructor; when both are true, development wins over
     * test everywhere they are checked.
     */
    private boolean is_in_development = false;
    private boolean is_in_test = false;

    /**
     * The flags must be set before the tables are filled and buildApiPath runs, because
     * buildApiPath reads both tables and chooses the DEV or TEST server by the flags. Any failure,
     * such as a missing state or no network, is printed and swallowed, leaving dssApiUrl unset.
     * getApiUrl retries only when dssApiDomainZip is null or differs from the donor zip.
     */
    public PDHttp() {
        try {
            is_in_development = Boolean.parseBoolean(PDApp.instance().getString(R.string.pd_is_in_development));
            is_in_test = Boolean.parseBoolean(PDApp.instance().getString(R.string.pd_is_in_test));
            if (is_in_development) {
                dssApiProtocol = "http";
                dssApiZipUrlPath = "://" + PDApp.instance().getString(R.string.pd_dev_domain) + "/apiservices/zipinfo/GetZipInfo?IsVehicleLookup=false&ZipCode=";
            } else if (is_in_test) {
                dssApiZipUrlPath = "://" + PDApp.instance().getString(R.string.pd_test_domain) + "/apiservices/zipinfo/GetZipInfo?IsVehicleLookup=false&ZipCode=";
            }
            initStates();
            initTerritories();
            buildApiPath();
            PDRepo.instance().log("PDHttp.Constructor", "After buildApiPath: " + this.dssApiUrl);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The first call runs the constructor, which may make a network request to the zip service.
     */
    public static PDHttp instance(){
        if(instance == null){
            instance = new PDHttp();
        }
        return instance;
    }

    /**
     * Resolves the territory, sets dssApiDomain, dssApiUrl and dssPickupApiUrl, and saves
     * territory 1 to 4 in the app settings. With a zip, the zip service's RetVal.Territory_id
     * decides. With no zip, or no id in the reply, the donor's state (or the geocoded device
     * state) is looked up in the states table. Example: no zip and state "TX" gives territory USS,
     * its entry in territoryServers, and setTerritory(2).
     */
    private String buildApiPath() throws Exception {
        String territory = "";
        // getZipForApi also records the zip in dssApiDomainZip, which getApiUrl later compares
        // against.
        String zip = getZipForApi();
        if (zip == null) {
            String state = getStateForApi();
            //IMPORTANT: this check is here as a safeguard to an
            // invalid zip and an invalid state field in the donor table.
            //this basically checks for a minimum value of a fully spelled state abbreviation and if
            // its not there it throws an exception.
            if (state == null || state.trim().length() < 2) {
                throw new Exception("Donor Profile Does Not Contain State!");
            }
            //look up the territory of the state
            territory = states.get(state).territory;
            // The environment flags override only the domain; the state's territory is still saved
            // below.
            if (is_in_development) {
                this.dssApiDomain = territoryServers.get("DEV");
            } else if(is_in_test) {
                this.dssApiDomain = territoryServers.get("TEST");
            } else {
                this.dssApiDomain = territoryServers.get(territory);
            }

            // Letter codes map to stored numbers USE=1, USS=2, USC=3, USW=4; any other value
            // leaves the saved setting unchanged.
            if (territory.equals("USE")) {
                PDRepo.instance().getAppSettings().setTerritory(1).save();
            }
            if (territory.equals("USS")) {
                PDRepo.instance().getAppSettings().setTerritory(2).save();
            }
            if (territory.equals("USC")) {
                PDRepo.instance().getAppSettings().setTerritory(3).save();
            }
            if (territory.equals("USW")) {
                PDRepo.instance().getAppSettings().setTerritory(4).save();
            }


        } else {
            // Calls the zip service directly rather than through getApiUrl, so this does not
            // re-enter buildApiPath. A network failure or a reply without RetVal throws out of
            // here.
            JSONObject retval = getZipInfoJson(zip);
            retval = retval.getJSONObject("RetVal");
            // The null fallback makes territory null when Territory_id is absent, which sends
            // control to the state branch below.
            territory = retval.optString("Territory_id", null);
            if (territory != null) {
                if (is_in_development) {
                    this.dssApiDomain = territoryServers.get("DEV");
                } else if(is_in_test) {
                    this.dssApiDomain = territoryServers.get("TEST");
                } else {
                    this.dssApiDomain = territoryServers.get(territory);
                }

                // Numeric ids are stored the same way: 10=1, 20=2, 30=3, 40=4.
                if (territory.equals("10")) {
                    PDRepo.instance().getAppSettings().setTerritory(1).save();
                }
                if (territory.equals("20")) {
                    PDRepo.instance().getAppSettings().setTerritory(2).save();
                }
                if (territory.equals("30")) {
                    PDRepo.instance().getAppSettings().setTerritory(3).save();
                }
                if (territory.equals("40")) {
                    PDRepo.instance().getAppSettings().setTerritory(4).save();
                }

            } else {
                // The zip service gave no territory id, so this repeats the state-based resolution
                // used when there is no zip.
                String state = getStateForApi();
                //IMPORTANT: this check is here as a safeguard to an
                // invalid zip and an invalid state field in the donor table.
                //this basically checks for a minimum value of a fully spelled state abbreviation and if
                // its not there it throws an exception.
                if (state == null || state.trim().length() < 2) {
                    throw new Exception("Donor Profile Does Not Contain State!");
                }
                //look up the territory of the state
                territory = states.get(state).territory;
                if (is_in_development) {
                    this.dssApiDomain = territoryServers.get("DEV");
                }else if(is_in_test) {
                    this.dssApiDomain = territoryServers.get("TEST");
                }else{
                    this.dssApiDomain = territoryServers.get(territory);
                }

                if (territory.equals("USE")) {
                    PDRepo.instance().getAppSettings().setTerritory(1).save();
                }
                if (territory.equals("USS")) {
                    PDRepo.instance().getAppSettings().setTerritory(2).save();
                }
                if (territory.equals("USC")) {
                    PDRepo.instance().getAppSettings().setTerritory(3).save();
                }
                if (territory.equals("USW")) {
                    PDRepo.instance().getAppSettings().setTerritory(4).save();
                }

            }
        }

        // Any resolved domain longer than four characters is accepted below; a shorter one ends in
        // an exception.
        Log.d("value of pd_api_domain", this.dssApiDomain);
        Log.d("value of pd_api_tid", String.valueOf(PDRepo.instance().getAppSettings().territoryId));
        //if the territory domain is returned do the following.... otherwise throw an error
        if (this.dssApiDomain.length() > 4) {

            //each domain should equal the following protocol://domain
            this.dssApiUrl = this.dssApiProtocol + "://" + this.dssApiDomain;

            // The pickup URL ignores the territory and uses the environment's main domain with a
            // fixed path.
            if (is_in_development) {
                this.dssPickupApiUrl = this.dssApiProtocol + "://" + PDApp.instance().getString(R.string.pd_dev_domain) + "/apiservices/pickup/donategoods";
            } else if (is_in_test) {
                this.dssPickupApiUrl = this.dssApiProtocol + "://" + PDApp.instance().getString(R.string.pd_test_domain) + "/apiservices/pickup/donategoods";
            } else {
                this.dssPickupApiUrl = this.dssApiProtocol + "://" + PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/pickup/donategoods";
            }
        } else {
            // Throwing here leaves dssApiUrl as it was, although dssApiDomain has already been
            // overwritten.
            throw new Exception("API Domain Resolution Error!");
        }
        return this.dssApiUrl;

    }

    /**
     * Prefers the donor profile's State. When that is null or shorter than two characters after
     * trimming, the last known location from the network provider is reverse-geocoded and its
     * admin area name is turned into an abbreviation. Example: "Texas" is lower-cased and matched
     * to "TX". The result, which is null when no name matches, is also stored in
     * dssApiDomainState.
     */
    public String getStateForApi() throws Exception{
        this.dssApiDomainState = PDRepo.instance().getDonor().State;
        if(this.dssApiDomainState == null || this.dssApiDomainState.trim().length() < 2){
            LocationManager location_manager = (LocationManager)PDApp.context().getSystemService(Context.LOCATION_SERVICE);
            String provider = LocationManager.NETWORK_PROVIDER;
            // The last known fix is used as it is; no new location update is requested, and only
            // the first geocoder result is read.
            Location location = location_manager.getLastKnownLocation(provider);
            Geocoder geo = new Geocoder(PDApp.context());
            Address address = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0);
            String admin_area = address.getAdminArea();

            this.dssApiDomainState = getStateAbbreviation(admin_area);
        }
        return this.dssApiDomainState;
    }

    /**
     * Returns the donor's zip unchanged, possibly null, and remembers it so that getApiUrl can
     * detect a later change.
     */
    public String getZipForApi() throws Exception{
        this.dssApiDomainZip = PDRepo.instance().getDonor().Zip;
        return this.dssApiDomainZip;
    }

    /**
     * Encodes the table as a query string and delegates to the string overload.
     */
    public JSONObject getJson(String method,  Hashtable<String,String> svc_params) throws Exception{
        return getJson(method, getParamsFromHash(svc_params));
    }

    /**
     * Sends a GET to getApiUrl(method) with svc_params as the query string and parses the whole
     * body as one JSON object. Throws PDNetworkNotAvailableException without connecting when no
     * connected network is active. An HTTP status of 400 or above makes getInputStream throw.
     */
    public JSONObject getJson(String method,  String svc_params) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }

        String apiUrl = getApiUrl(method, svc_params);

        URL apiEndPoint = new URL(apiUrl);
        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();
        api.setDoInput(true);
        api.setRequestMethod("GET");

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));
        String line;
        while((line = reader.readLine()) != null){
            // readLine strips line endings; adding a newline back stops tokens on adjacent lines
            // from running together.
            sb.append(line).append("\n");
        }

        api.disconnect();

        return new JSONObject(sb.toString());
    }

    /**
     * Same GET flow as getJson, but against the zip-info service. It bypasses getApiUrl so that it
     * can run while buildApiPath is still resolving the domain.
     */
    public JSONObject getZipInfoJson(String zip) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }
        String apiUrl = getZipApiUrl(zip);

        URL apiEndPoint = new URL(apiUrl);
        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();
        api.setDoInput(true);
        api.setRequestMethod("GET");

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));
        String line;
        while((line = reader.readLine()) != null){
            sb.append(line).append("\n");
        }

        api.disconnect();

        return new JSONObject(sb.toString());
    }

    /**
     * Unlike postData(String, String), this sends the fields in the URL query through postJson
     * with no body, and returns the whole response rather than RetVal.
     */
    public JSONObject postData(String method, Hashtable<String, String> data) throws Exception{
        String urlParameters = getParamsFromHash(data);
        return postJson(method, urlParameters);
    }

    /**
     * Like the Hashtable postData, the fields go in the URL query and the whole response is
     * returned.
     */
    public JSONObject putData(String method, Hashtable<String, String> data) throws Exception{
        String urlParameters = getParamsFromHash(data);
        return putJson(method, urlParameters);
    }

    /**
     * POST with the parameters only in the query string and no request body; the full response
     * object is returned unwrapped.
     */
    public JSONObject postJson(String method, String svc_params) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }

        String apiUrl = getApiUrl(method, svc_params);

        URL apiEndPoint = new URL(apiUrl);
        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();
        api.setDoInput(true);
        api.setRequestMethod("POST");

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));
        String line;
        while((line = reader.readLine()) != null){
            sb.append(line).append("\n");
        }

        api.disconnect();

        return new JSONObject(sb.toString());
    }

    /**
     * PUT counterpart of postJson, also with the parameters only in the URL.
     */
    public JSONObject putJson(String method, String svc_params) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }

        String apiUrl = getApiUrl(method, svc_params);

        URL apiEndPoint = new URL(apiUrl);
        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();
        api.setDoInput(true);
        api.setRequestMethod("PUT");

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));
        String line;
        while((line = reader.readLine()) != null){
            sb.append(line).append("\n");
        }

        api.disconnect();

        return new JSONObject(sb.toString());
    }

    /**
     * Writes data as the UTF-8 request body to getApiUrl(method) with no query string, logs the
     * request and the response, and unwraps the reply. Returns RetVal when Success is true, and
     * null when Success is false or missing. A true Success without RetVal throws a JSONException.
     */
    public JSONObject postData(String method, String data) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }

        String apiUrl = getApiUrl(method);

        URL apiEndPoint = new URL(apiUrl);

        PDRepo.instance().log("PDHttp.postData", "calling: " + method + " with: " + data);

        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();

        api.setDoOutput(true);
        api.setDoInput(true);
        // Redirects are not followed, so a redirect reply is read like any other body.
        api.setInstanceFollowRedirects(false);
        api.setRequestMethod("POST");
        api.setRequestProperty("charset", "utf-8");
        // Content-Length counts UTF-8 bytes, not characters ("é" is 2, not 1), so it matches
        // exactly what is written below.
        api.setRequestProperty("Content-Length", Integer.toString(data.getBytes("UTF-8").length));
        api.setUseCaches(false);

        // The body must be fully written and closed before getInputStream, which completes the
        // request and waits for the reply.
        DataOutputStream wr = new DataOutputStream( api.getOutputStream());
        wr.write(data.getBytes("UTF-8"));
        wr.flush();
        wr.close();

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));

        String line;
        while((line = reader.readLine()) != null){
            sb.append(line).append("\n");
        }

        api.disconnect();

        PDRepo.instance().log("PDHttp.postData", " api." +  method + " results: " + sb.toString() );

        JSONObject jsonObj = new JSONObject(sb.toString());
        return jsonObj.optBoolean("Success") ? jsonObj.getJSONObject("RetVal") : null;
    }

    /**
     * PUT counterpart of postData(String, String), with the same body handling and the same
     * RetVal-or-null result.
     */
    public JSONObject putData(String method, String data) throws Exception{

        if (! isNetworkAvailable()) {
            throw new PDNetworkNotAvailableException();
        }

        String apiUrl = getApiUrl(method);

        URL apiEndPoint = new URL(apiUrl);

        PDRepo.instance().log("PDHttp.putData", "calling: " + method + " with: " + data);

        HttpURLConnection api = (HttpURLConnection) apiEndPoint.openConnection();

        api.setDoOutput(true);
        api.setDoInput(true);
        api.setInstanceFollowRedirects(false);
        api.setRequestMethod("PUT");
        api.setRequestProperty("charset", "utf-8");
        api.setRequestProperty("Content-Length", Integer.toString(data.getBytes("UTF-8").length));
        api.setUseCaches(false);

        DataOutputStream wr = new DataOutputStream( api.getOutputStream());
        wr.write(data.getBytes("UTF-8"));
        wr.flush();
        wr.close();

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(api.getInputStream()));

        String line;
        while((line = reader.readLine()) != null){
            sb.append(line).append("\n");
        }

        api.disconnect();

        PDRepo.instance().log("PDHttp.putData", " api." +  method + " results: " + sb.toString() );

        JSONObject jsonObj = new JSONObject(sb.toString());
        return jsonObj.optBoolean("Success") ? jsonObj.getJSONObject("RetVal") : null;
    }


    /**
     * Pairs a state's lower-case full name, matched by getStateAbbreviation, with its territory
     * letter code.
     */
    private class StateMeta{
        public String name = "";
        public String territory = "";

        public StateMeta(String name, String territory){
            this.name = name;
            this.territory = territory;
        }
    }

    public String getApiUrl(String method) throws Exception{
        //rebuild the api path when the donor's zip has changed
        if(this.dssApiDomainZip == null || (! PDRepo.instance().getDonor().Zip.equals(this.dssApiDomainZip))){
            // Unlike in the constructor, a failure here propagates to the caller.
            buildApiPath();
        }
        String serverUrl = PDRepo.instance().getAppSettings().serverUrl;
        String serverProtocol = PDRepo.instance().getAppSettings().serverProtocol;


        // CancelTicket is matched by an exact, case-sensitive name.
        if(method.equals("CancelTicket")) {
            return PDRepo.instance().getAppSettings().serverProtocol + "://" + PDRepo.instance().getAppSettings().pickupServerUrl + "/" + method;
        }
        else{
            if(serverUrl != null && serverProtocol != null){
                return serverProtocol + "://" + serverUrl + "/" + method;
            } else {
                return this.dssApiUrl + "/" + method;
            }
        }
    }

    /**
     * Re-runs buildApiPath whatever zip is recorded, printing any failure instead of throwing it.
     */
    public void forceApiPathBuild(){
        try{
            buildApiPath();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Example: zip 12345 in production gives "https" + "://" + the prod domain + the GetZipInfo
     * path ending "ZipCode=12345"; the zip is appended without URL encoding.
     */
    public String getZipApiUrl(String zip) throws Exception {
        return this.dssApiProtocol + this.dssApiZipUrlPath + zip;
    }

    /**
     * The query string is appended after "?" exactly as given, so svc_params must already be
     * encoded.
     */
    public String getApiUrl(String method, String svc_params) throws Exception{
        return getApiUrl(method) + "?" + svc_params;
    }

    /**
     * Joins the entries as key=value pairs separated by &, URL-encoding only the values; keys are
     * written raw. Hashtable enumeration order is unspecified, so parameter order can vary.
     * Example: {a: "x y"} gives "a=x+y", and an empty table gives an empty string.
     */
    public String getParamsFromHash(Hashtable<String,String> svc_params) throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder();
        Enumeration<String> ekeys = svc_params.keys();
        String key = "";
        while(ekeys.hasMoreElements()){
            key = ekeys.nextElement();
            // The separator is added only while more keys remain, so there is never a trailing &.
            sb.append(key).append("=").append(URLEncoder.encode(svc_params.get(key), "UTF-8")).append(ekeys.hasMoreElements() ? '&' : "");
        }

        return sb.toString();

    }

    public void logException(Exception ex){
    }

    /**
     * Appends the guid to the settings' dealDetailUrl as the dealid query parameter, without
     * encoding it.
     */
    public String getDealDetailUrl(String guid) throws Exception{
        return PDRepo.instance().getAppSettings().dealDetailUrl + "?dealid=" + guid;
    }


    /**
     * True only when an active network exists and reports itself connected; it does not test
     * whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) PDApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Keys are upper-case two-letter codes and names are lower-case, so getStateAbbreviation can
     * compare them with a lower-cased input.
     */
    private void initStates(){

        this.states = new Hashtable<String, StateMeta>();
        this.states.put("AK", new StateMeta("alaska","USW"));
        this.states.put("AL", new StateMeta("alabama","USS"));
        this.states.put("AZ", new StateMeta("arizona","USW"));
        this.states.put("CA", new StateMeta("california","USW"));
        this.states.put("CO", new StateMeta("colorado","USW"));
        this.states.put("CT", new StateMeta("connecticut","USE"));
        this.states.put("DC", new StateMeta("district of columbia","USS"));
        this.states.put("DE", new StateMeta("delaware","USE"));
        this.states.put("FL", new StateMeta("florida","USS"));
        this.states.put("GA", new StateMeta("georgia","USS"));
        this.states.put("HI", new StateMeta("hawaii","USW"));
        this.states.put("ID", new StateMeta("idaho","USW"));
        this.states.put("IL", new StateMeta("illinois","USC"));
        this.states.put("IN", new StateMeta("indiana","USC"));
        this.states.put("IA", new StateMeta("iowa","USC"));
        this.states.put("KS", new StateMeta("kansas","USC"));
        this.states.put("KY", new StateMeta("kentucky","USS"));
        this.states.put("LA", new StateMeta("louisiana","USS"));
        this.states.put("ME", new StateMeta("maine","USE"));
        this.states.put("MD", new StateMeta("maryland","USS"));
        this.states.put("MA", new StateMeta("massachusetts","USE"));
        this.states.put("MI", new StateMeta("michigan","USC"));
        this.states.put("MN", new StateMeta("minnesota","USC"));
        this.states.put("MS", new StateMeta("mississippi","USS"));
        this.states.put("MO", new StateMeta("missouri","USC"));
        this.states.put("MT", new StateMeta("montana","USW"));
        this.states.put("NE", new StateMeta("nebraska","USC"));
        this.states.put("NV", new StateMeta("nevada","USW"));
        this.states.put("NH", new StateMeta("new hampshire","USE"));
        this.states.put("NJ", new StateMeta("new jersey","USE"));
        this.states.put("NM", new StateMeta("new mexico","USW"));
        this.states.put("NY", new StateMeta("new york","USE"));
        this.states.put("NC", new StateMeta("north carolina","USS"));
        this.states.put("ND", new StateMeta("north dakota","USC"));
        this.states.put("OH", new StateMeta("ohio","USE"));
        this.states.put("OK", new StateMeta("oklahoma","USS"));
        this.states.put("OR", new StateMeta("oregon","USW"));
        this.states.put("PA", new StateMeta("pennsylvania","USE"));
        this.states.put("RI", new StateMeta("rhode island","USE"));
        this.states.put("SC", new StateMeta("south carolina","USS"));
        this.states.put("SD", new StateMeta("south dakota","USC"));
        this.states.put("TN", new StateMeta("tennessee","USS"));
        this.states.put("TX", new StateMeta("texas","USS"));
        this.states.put("UT", new StateMeta("utah","USW"));
        this.states.put("VT", new StateMeta("vermont","USE"));
        this.states.put("VA", new StateMeta("virginia","USS"));
        this.states.put("WA", new StateMeta("washington","USW"));
        this.states.put("WV", new StateMeta("west virginia","USS"));
        this.states.put("WI", new StateMeta("wisconsin","USC"));
        this.states.put("WY", new StateMeta("wyoming","USW"));
    }

    /**
     * Values carry no protocol, since buildApiPath prepends it. All four production territories,
     * under their letter and their numeric ids, point at the same production domain; DEV and TEST
     * are chosen only by the environment flags.
     */
    private void initTerritories(){

        this.territoryServers = new Hashtable<String, String>();
        this.territoryServers.put("DEV", PDApp.instance().getString(R.string.pd_dev_domain) + "/apiservices/donor");
        this.territoryServers.put("TEST", PDApp.instance().getString(R.string.pd_test_domain) + "/apiservices/donor");
        this.territoryServers.put("USS",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("USE",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("USC",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("USW",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        // The zip service's numeric territory ids, which stand for USE, USS, USC and USW.
        this.territoryServers.put("10",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("20",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("30",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
        this.territoryServers.put("40",PDApp.instance().getString(R.string.pd_prod_domain) + "/apiservices/donor");
    }

    /**
     * Name must not be null; it is lower-cased and trimmed before each comparison, so " Texas "
     * matches "TX".
     */
    private String getStateAbbreviation(String name){
        //linear search by full state name; returns null when no state matches
        Enumeration<String> ekeys = this.states.keys();
        String key = null;
        while(ekeys.hasMoreElements()){
            key = ekeys.nextElement();
            if(states.get(key).name.equals(name.toLowerCase().trim())){
                return key;
            }
        }
        return null;
    }
}
