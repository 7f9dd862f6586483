/*
 * Builds a device description from a JSON array of service entries. The first entry, when its type
 * is "3e", fills the identity fields from characteristic type codes compared case-insensitively,
 * and the later entries become endpoint records. The resulting ServerEndpoint list is what findIid
 * searches. The constructor throws JSONException when the text is not an array or the first entry
 * is absent.
 */
package com.quavofen.ndconnect.model;

import com.quavofen.ndconnect.mqttclient.ServerEndpoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GattServiceInfo
{
	private final String tag = "PixiServices";

	public final String connectionId;
	public final String clientId;
	public final String hostUuid;
	public String model;
	public String uuid;
    /**
     * Revisions start empty so they are non-null when the JSON lacks them. Model, name,
     * manufacturer and serialNumber stay null in that case.
     */
    public String firmwareRevision = "";
	public String hardwareRevision = "";
	public String softwareRevision = "";
    public String name;
    public boolean identify = false;
    public String manufacturer;
    public String serialNumber;

	/**
	 * Endpoints are kept in JSON order: each "23" characteristic of the general profile, flagged
	 * true, followed by every characteristic of the later entries, flagged false.
	 */
	public ArrayList<ServerEndpoint> characteristics = new ArrayList<ServerEndpoint>();

    public GattServiceInfo(String clientHandle, String clientId, String hostUuid, String uuid, String info) throws JSONException
    {
        JSONObject obj;
        // The local characteristics shadows the endpoint list field, which is why that list is
        // reached through this below.
        JSONArray characteristics, char_list;

        connectionId = clientHandle;
        this.clientId = clientId;
        this.hostUuid = hostUuid;
        this.uuid = uuid;

        JSONArray chars = new JSONArray(info);

        // The 1st entry holds the general profile (type "3e")
        obj = chars.getJSONObject(0);
        if (obj != null)
        {
            String mainType = obj.optString("type");
            // A first entry of any other type is skipped entirely, leaving the identity fields at
            // their defaults; later entries are still read.
            if ("3e".equalsIgnoreCase(mainType))
            {
                characteristics = obj.optJSONArray("characteristics");
                if (characteristics != null)
                {
                    // Each recognised code overwrites its field, so with repeated codes the last
                    // one wins; unknown codes are ignored.
                    for (int i = 0; i < characteristics.length(); i++)
                    {
                        JSONObject item;
                        item = characteristics.getJSONObject(i);
                        if (item != null)
                        {
                            String type = item.optString("type");
                            if ("21".equalsIgnoreCase(type))
                            {
                                model = item.optString("value");
                            }
                            else if ("23".equalsIgnoreCase(type))
                            {
                                // optInt yields 0 when iid is missing or not numeric.
                                int iid = item.optInt("iid");
                                name = item.optString("value");
                                // Only type "23" of the general profile becomes an endpoint,
                                // flagged true. With repeats, name keeps the last value.
                                ServerEndpoint se = new ServerEndpoint(uuid, mainType, "23", iid, name, true);
                                this.characteristics.add(se);
                            }
                            else if ("14".equalsIgnoreCase(type))
                            {
                                identify = item.optBoolean("value");
                            }
                            else if("20".equalsIgnoreCase(type)){
                                manufacturer = item.optString("value");
                            }
                            else if("30".equalsIgnoreCase(type)){
                                serialNumber = item.optString("value");
                            }
                            else if ("52".equalsIgnoreCase(type))
                            {
                                firmwareRevision = item.optString("value");
                            }
                            else if ("53".equalsIgnoreCase(type))
                            {
                                hardwareRevision = item.optString("value");
                            }
                            else if ("54".equalsIgnoreCase(type))
                            {
                                softwareRevision = item.optString("value");
                            }
                        } // item exist
                    } // for
                } // characteristics
            }  // general profile
        } // 1st entry

        // Fetch other profiles
        for (int i = 1; i < chars.length(); i++)
        {
            // Later entries are not filtered by type; every characteristic of each becomes an
            // endpoint under that entry's type.
            obj = chars.getJSONObject(i);
            String _type = obj.optString("type");
            char_list = obj.optJSONArray("characteristics");
            if (char_list != null)
                for (int j = 0; j < char_list.length(); j++)
                {
                    JSONObject cur_char = char_list.getJSONObject(j);
                    String _sub_type = cur_char.optString("type");
                    // Here iid is read as text and parsed. A missing iid gives an empty string,
                    // and Integer.valueOf then throws NumberFormatException out of the
                    // constructor.
                    int _iid = Integer.valueOf(cur_char.optString("iid"));
                    String _curr_value = cur_char.optString("value");

                    ServerEndpoint se = new ServerEndpoint(uuid, _type, _sub_type, _iid, _curr_value, false);
                    this.characteristics.add(se);
                } // end subcharacteristics loop
        } // end characteristics loop
    } // GattServiceInfo

    /**
     * Returns the iid of the first endpoint whose service type and type both match ignoring case,
     * or -1 when none does. For example, findIid("3e", "23") finds the general profile's name
     * endpoint.
     */
    public int findIid(String serviceType, String type)
    {
        for (ServerEndpoint se : characteristics)
        {   if (se.serviceType.equalsIgnoreCase(serviceType) &&
                se.type.equalsIgnoreCase(type))
            {
                return se.iid;
            }
        }
        return -1;
    }
} // GattServiceInfo
