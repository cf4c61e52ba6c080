/*
 * Converts between maps and nested JSON request bodies, and between JSON responses and objects
 * with public fields, using reflection. genRequest nests a map under the class's simple name, and
 * putRequest turns "_" in a key into nesting. parseResponse expects {Name: {ReturnCode,
 * Response}}, while parseOmegaResponse takes the body itself and chooses by HTTP status. Both
 * parsers create an instance through a public no-argument constructor and delegate to
 * fillParameters, which maps public fields by name. The nested classes are the response shapes;
 * responseCode and responseError are set only by the parse methods, never by fillParameters.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolJsonParser {
	
    /**
     * Keeps only the text after the last '$', for example "Outer$Inner" gives "Inner". The result
     * is the root key for both genRequest and parseResponse.
     */
    public static String getSimpleName(Class<?> cls) {
        String name = cls.getSimpleName();
        if (name.contains("$")) {
        	int index = name.lastIndexOf('$');
        	name = name.substring(index + 1);
        }
        
        return name;
    }
        
    /**
     * Each entry goes through putRequest, so underscore keys become nested objects; a null map
     * throws NullPointerException at keySet.
     */
    public static JSONObject createJsonObjectFromMap(Map<String, ? extends Object> param) throws JSONException {
    	JSONObject json = new JSONObject();

		for (String key : param.keySet()) {
			Object value = param.get(key);
			
			putRequest(json, key, value);
		}
		
		return json;
    }
    
    /**
     * Only the class name is used. For example, a class named GetLicense with the map
     * {"Device_ID": "x"} gives {"GetLicense":{"Device":{"ID":"x"}}}.
     */
    public static <T> String genRequest(Class<T> cls, Map<String, ? extends Object> param) throws JSONException {
    	String name = getSimpleName(cls);
    	
    	JSONObject json = createJsonObjectFromMap(param);
    	
    	JSONObject root = new JSONObject();
    	root.put(name, json);
    	
    	return root.toString();
    }
        
    public static void putRequest(JSONObject request, String key, Object value) throws JSONException {
    	// For "A_B_C", the loop walks or creates objects A and then B, and the value is stored
    	// under C in B; a key without "_" is stored directly.
    	String[] tokens = key.split("_");
    	
    	JSONObject parent = request;
    	for (int i = 0; i < tokens.length - 1; ++i) {
    		try {
    			// getJSONObject throws when the key is missing or holds a non-object. The catch
    			// then puts a fresh object, which replaces any non-object value already there.
    			parent = parent.getJSONObject(tokens[i]);
    		} catch(Exception e) {
        		parent.put(tokens[i], new JSONObject());
        		parent = parent.getJSONObject(tokens[i]);
    		}
    	}
    	
    	// A String[] is copied element by element, and each HashMap in a HashMap[] becomes a
    	// nested object. An array of any other component type is stored as an empty JSON array.
    	if (value != null && value.getClass().isArray()) {
    		JSONArray array = new JSONArray();
    		int length = Array.getLength(value);
    		
    		Class<?> componentType = value.getClass().getComponentType();
    		if (componentType == String.class) {
        		for (int i = 0; i < length; ++i) {
        			array.put(Array.get(value, i));
        		}
    		} else if (componentType == HashMap.class) {
        		for (int i = 0; i < length; ++i) {
					@SuppressWarnings("unchecked")
        			JSONObject obj = createJsonObjectFromMap((Map<String, ? extends Object>) Array.get(value, i));
        			
        			array.put(obj);
        		}
    		}
    		
    		parent.put(tokens[tokens.length - 1], array);
    	}
    	else {
        	// org.json removes the key when put is given a null value, so null does not appear as
        	// JSON null.
        	parent.put(tokens[tokens.length - 1], value);
    	}
    }
    
	/**
	 * The class needs a public no-argument constructor and a public responseCode field; otherwise
	 * the error surfaces as ResponseDecodingException. A missing root key or ReturnCode also
	 * throws that exception.
	 */
	public static <T> T parseResponse(Class<T> cls, String responseData) throws ResponseDecodingException {
		T t = null;
		
		try {
			t = cls.newInstance();
		} catch (Exception e) {
			throw new ResponseDecodingException(e);
		}	
		
		String name = getSimpleName(cls);
		
		try {
			JSONObject root = new JSONObject(responseData);
			JSONObject response = root.getJSONObject(name);
			
			String returnCode = response.getString("ReturnCode");
			Field f = cls.getField("responseCode");
			f.set(t, returnCode);

			// For "0" or "200", fields are filled only when "Response" is an object; otherwise
			// they keep their defaults, while responseCode is still set.
			if (returnCode.equals("0") || returnCode.equals("200")) {				
				JSONObject jsonObject = getSafeObject(response, "Response");
				if (jsonObject != null) {
					fillParameters(cls, jsonObject, t);
				}
			}
			else {
				try {
					// This code only adds a log line with the Email value; responseError is still
					// set below.
					if (returnCode.equals("MU001041")) {
						String email = getSafeString(response, "Email");
						if (!TextUtils.isEmpty(email)) {
							Log.e("xxx", "account change to " + email);
						}
						else {
							Log.e("xxx", "changed account is null");
						}
					}
					// A class without responseError, or a missing "Response", is only logged here,
					// and t is still returned with responseCode set.
					f = cls.getField("responseError");
					
		            f.set(t, response.getString("Response"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResponseDecodingException(e);
		}
		
		return t;
	}
	
	/**
	 * The body is the result object itself. For 200 or 201 it fills the fields; for other statuses
	 * responseError becomes type + "_" + code, for example type "auth" and code "401" give
	 * "auth_401". A body that is not JSON throws ResponseDecodingException whatever the status.
	 */
	public static <T> T parseOmegaResponse(Class<T> cls, int statusCode, String responseData) throws ResponseDecodingException {
		T t = null;
		
		try {
			t = cls.newInstance();
		} catch (Exception e) {
			throw new ResponseDecodingException(e);
		}	
		
		getSimpleName(cls);
		
		try {
			JSONObject jobj = new JSONObject(responseData);

			if (statusCode == 201 || statusCode == 200) {
				fillParameters(cls, jobj, t);
			}
			else {
				try {
					Field f = cls.getField("responseError");
		            f.set(t, jobj.getString("type") + "_" + jobj.getString("code"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResponseDecodingException(e);
		}
		
		return t;
	}
	
	//fill object's parameters with json
	public static <T> T fillParameters(Class<T> cls, String json, T obj) throws JSONException {
		// Parses the text and delegates to the JSONObject overload; malformed text throws
		// JSONException.
		return fillParameters(cls, new JSONObject(json), obj);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fillParameters(Class<T> cls, JSONObject parent, T root) throws JSONException {
		if (root == null) {
			try {
				root = cls.newInstance();
			} catch (Exception e) {
				throw new JSONException(e.getMessage());
			}
		}
		
		try {
			for (Field f : cls.getFields()) {
				String key = f.getName();
				if (key.equals("responseCode") || key.equals("responseError")) {
					continue;
				}
				
				// A missing JSON array leaves the field unchanged. String elements are copied;
				// other elements must be objects and are filled recursively into new instances of
				// the component class. Any other element type throws, which aborts the fill.
				if (f.getType().isArray()) {					
					JSONArray ja = getSafeArray(parent, key);
					if (ja != null) {
						int length = ja.length();
						Class<?> cls2 = f.getType().getComponentType();
						Object array = Array.newInstance(cls2, length);
						f.set(root, array);
						
						for (int i = 0; i < length; ++i) {
							if (cls2 == String.class) {
								Array.set(array, i, ja.getString(i));
							}
							else {
								Array.set(array, i, fillParameters((Class<Object>)cls2, ja.getJSONObject(i), null));
							}	
						}					
					}
				} else {
					// Field "A_B" is read as key "B" inside object "A", unless the object has the
					// key "A_B" itself. If the path is missing, the field keeps its current value.
					String[] tokens = parent.has(key) ? new String[] { key } : key.split("_");
					JSONObject jsonObject = parent;
					
					boolean isFound = true;
					// For each leading token, the object under that name in the current level is
					// used. Failing that, an array of that name is looked up in parent, the object
					// given to this call, and its first element holding the last token is used.
					// For example, field X_Y with {"X":[{"Z":1},{"Y":"a"}]} reads "a".
					for (int i = 0; i < tokens.length - 1; ++i) {
						JSONObject data = getSafeObject(jsonObject, tokens[i]);
						if(data == null) {
							JSONArray ja = getSafeArray(parent, tokens[i]);
							if (ja == null) {
								isFound = false;
								break;
							}
							
							data = null;
							for (int j = 0; j < ja.length(); ++j) {
								try {
									JSONObject jsonObj = ja.getJSONObject(j);
									
									if (jsonObj.has(tokens[tokens.length-1])) {
										data = jsonObj;
										break;
									}
								} catch (JSONException e) {
								}
							}
						}
						
						jsonObject = data;					
					}
					
					// If no such path exists, the field keeps its current value.
					if (!isFound || jsonObject == null) {
						continue;
					}
					
					// getString returns a number, boolean or nested value as its text, so any type
					// can fill a String field.
					String val = getSafeString(jsonObject, tokens[tokens.length-1]);
					if (val != null) {
						// Only exact "Y" or "1" gives true; "true", a JSON true or "y" gives
						// false.
						if (f.getType() == boolean.class) {
							boolean b = !val.equals("Y") && !val.equals("1") ? 
									false : true;
							
							f.setBoolean(root, b);						
						} else {
							f.set(root, val);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		}
		
		return root;
	}
	
	/**
	 * Returns null instead of throwing when the key is missing or cannot be read as a string.
	 */
	private static String getSafeString(JSONObject jo, String key) {
		String val = null;
		try {
			val = jo.getString(key);
		} catch (JSONException e) {
		}
		
		return val;
	}
	
	/**
	 * Returns null when the key is missing or not an array.
	 */
	private static JSONArray getSafeArray(JSONObject jo, String key) {
		JSONArray val = null;
		try {
			val = jo.getJSONArray(key);
		} catch (JSONException e) {
		}
		
		return val;
	}
	
	/**
	 * Returns null when the key is missing or not an object.
	 */
	private static JSONObject getSafeObject(JSONObject jo, String key) {
		JSONObject val = null;
		try {
			val = jo.getJSONObject(key);
		} catch (JSONException e) {
		}
		
		return val;
	}
	
    /**
     * Has no fields besides responseCode and responseError, so fillParameters sets nothing here.
     */
    public static class RegisterDestinationIDResponse {
    	public String responseCode = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "RegisterDestinationIDResponse [responseCode=" + responseCode + ", responseError=" + responseError + "]";
    	}
    }
	
    public static class GetClientAuthenticationResponse {
    	public String responseCode = null;
    	/**
    	 * Read from {"ClientAuthentication":{"ClientID":"..."}} unless the body has the flat key
    	 * "ClientAuthentication_ClientID".
    	 */
    	public String ClientAuthentication_ClientID = null;
    	public String ClientAuthentication_ClientToken = null;
    	public String responseError = null;

    	@Override
    	public String toString() {
    		return "GetClientAuthenticationResponse [" +
    				"responseCode=" + responseCode + 
    				", clientID=" + ClientAuthentication_ClientID + 
    				", clientToken=" + ClientAuthentication_ClientToken + 
    				", responseError=" + responseError + "]";
    	}
    }
    
    public static class VersionControlResponse {
    	/**
    	 * These fields are package-private, and getFields sees only public fields, so
    	 * fillParameters never sets them.
    	 */
    	String Type = null;
    	String EOSDate = null; 
    	String URL = null;
	}    
    
    public static class GetPopupByDeviceResponse {
    	public String responseCode = null;
    	/**
    	 * Set from "Y" or "1" in the body; any other value leaves it false.
    	 */
    	public boolean NeedPopup = false;
    	public String PopupName = null;
    	public String PopupContent = null;
    	
    	@Override
    	public String toString() {
    		return "GetPopupByDeviceResponse [responseCode=" + responseCode + ", NeedPopup=" + NeedPopup +
    					", PopupName=" + PopupName + ", PopupContent=" + PopupContent + "]";
    	}
    }    
 

    public static class ConfirmCommandResponse {
    	public String responseCode = null;
    	public String Command = null;
    	public String CustContent = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "ConfirmCommandResponse [responseCode=" + responseCode + ", command=" + Command + 
    				", CustContent=" + CustContent + ", responseError=" + responseError + "]";
    	}
    }
    
    /**
     * fillParameters reads access_token and token_secret_key as flat keys when the body has them.
     */
    public static class GenerateAccessTokenResponse {
    	/**
    	 * When the body lacks the flat key, the field is looked up as "token" inside an "access"
    	 * object.
    	 */
    	public String access_token = null;
    	
    	//provide a key info to caculate HMAC
    	public String token_secret_key = null;
    	
    	@Override
    	public String toString() {
    		return "GenerateAccessTokenResponse [ access_token=" + access_token + 
    					", token_secret_key=" + token_secret_key + "]";
    	}
    }

    /**
     * Answer of GetAuthKey: the auth key and the hashed account ID of the account.
     */
    public static class GetAuthKeyResponse {
    	public String responseCode = null;
    	public String AuthKey = null;
    	public String AccountID = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "GetAuthKeyResponse [responseCode=" + responseCode +
    				", AuthKey=" + AuthKey +
    				", AccountID=" + AccountID +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of GetAuthKeyForDeviceTrial, the passive sign-in with a generated account.
     */
    public static class GetAuthKeyForDeviceTrialResponse {
    	public String responseCode = null;
    	public String AuthKey = null;
    	public String AccountID = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "GetAuthKeyForDeviceTrialResponse [responseCode=" + responseCode +
    				", AuthKey=" + AuthKey +
    				", AccountID=" + AccountID +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of GetAuthKeyByCredential.
     */
    public static class GetAuthKeyByCredentialResponse {
    	public String responseCode = null;
    	public String AuthKey = null;
    	public String AccountID = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "GetAuthKeyByCredentialResponse [responseCode=" + responseCode +
    				", AuthKey=" + AuthKey +
    				", AccountID=" + AccountID +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of GetLicense. The four licence fields start as "", because the stored licence and the
     * change checks compare them with equals().
     */
    public static class GetLicenseResponse {
    	public String responseCode = null;
    	public String LicenseStatus = "";
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String AutoRenew = "";
    	public boolean IsTransferable = false;
    	public String InAppPurchase = null;
    	public String UpdatedAuthKey = null;
    	/**
    	 * A nested object or array sent here arrives as its JSON text.
    	 */
    	public String AvailableTMMSLicense = null;
    	public String AvailableTiLicense = null;
    	public String Account = null;
    	public String UpdatedPID = null;
    	public String UpdatedVID = null;
    	public String GracePeriodEndDate = null;
    	public boolean PremiumService = false;
    	public String SubscriptionPlanID = null;
    	public String ActivateCodeType = null;
    	public String DisplayName = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "GetLicenseResponse [responseCode=" + responseCode +
    				", LicenseStatus=" + LicenseStatus +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", AutoRenew=" + AutoRenew +
    				", IsTransferable=" + IsTransferable +
    				", InAppPurchase=" + InAppPurchase +
    				", UpdatedAuthKey=" + UpdatedAuthKey +
    				", AvailableTMMSLicense=" + AvailableTMMSLicense +
    				", AvailableTiLicense=" + AvailableTiLicense +
    				", Account=" + Account +
    				", UpdatedPID=" + UpdatedPID +
    				", UpdatedVID=" + UpdatedVID +
    				", GracePeriodEndDate=" + GracePeriodEndDate +
    				", PremiumService=" + PremiumService +
    				", SubscriptionPlanID=" + SubscriptionPlanID +
    				", ActivateCodeType=" + ActivateCodeType +
    				", DisplayName=" + DisplayName +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of SetLicense, the licence after the purchase was applied.
     */
    public static class SetLicenseResponse {
    	public String responseCode = null;
    	public String LicenseStatus = "";
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String AutoRenew = "";
    	public boolean IsTransferable = false;
    	public String UpdatedAuthKey = null;
    	public String UpdatedPID = null;
    	public String UpdatedVID = null;
    	public String GracePeriodEndDate = null;
    	public boolean PremiumService = false;
    	public String SubscriptionPlanID = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "SetLicenseResponse [responseCode=" + responseCode +
    				", LicenseStatus=" + LicenseStatus +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", AutoRenew=" + AutoRenew +
    				", IsTransferable=" + IsTransferable +
    				", UpdatedAuthKey=" + UpdatedAuthKey +
    				", UpdatedPID=" + UpdatedPID +
    				", UpdatedVID=" + UpdatedVID +
    				", GracePeriodEndDate=" + GracePeriodEndDate +
    				", PremiumService=" + PremiumService +
    				", SubscriptionPlanID=" + SubscriptionPlanID +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of RegisterWithExistAccount. SuperKey stays null when the server sends none.
     */
    public static class RegisterWithExistAccountResponse {
    	public String responseCode = null;
    	public String LicenseStatus = "";
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String AutoRenew = "";
    	public String UpdatedPID = null;
    	public String UpdatedVID = null;
    	public String GracePeriodEndDate = null;
    	public String UpdatedAuthKey = null;
    	public String SuperKey = null;
    	public boolean IsTransferable = false;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "RegisterWithExistAccountResponse [responseCode=" + responseCode +
    				", LicenseStatus=" + LicenseStatus +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", AutoRenew=" + AutoRenew +
    				", UpdatedPID=" + UpdatedPID +
    				", UpdatedVID=" + UpdatedVID +
    				", GracePeriodEndDate=" + GracePeriodEndDate +
    				", UpdatedAuthKey=" + UpdatedAuthKey +
    				", SuperKey=" + SuperKey +
    				", IsTransferable=" + IsTransferable +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of RegisterWithExistDevice. SuperKey stays null when the server sends none.
     */
    public static class RegisterWithExistDeviceResponse {
    	public String responseCode = null;
    	public String LicenseStatus = "";
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String UpdatedPID = null;
    	public String UpdatedVID = null;
    	public String GracePeriodEndDate = null;
    	public String SuperKey = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "RegisterWithExistDeviceResponse [responseCode=" + responseCode +
    				", LicenseStatus=" + LicenseStatus +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", UpdatedPID=" + UpdatedPID +
    				", UpdatedVID=" + UpdatedVID +
    				", GracePeriodEndDate=" + GracePeriodEndDate +
    				", SuperKey=" + SuperKey +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of SyncPassword: the hashed password of the account.
     */
    public static class SyncPasswordResponse {
    	public String responseCode = null;
    	public String Password = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "SyncPasswordResponse [responseCode=" + responseCode +
    				", Password=" + Password +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of ExtCheckAccountExist.
     */
    public static class ExtCheckAccountExistResponse {
    	public String responseCode = null;
    	public boolean IsAccountExist = false;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "ExtCheckAccountExistResponse [responseCode=" + responseCode +
    				", IsAccountExist=" + IsAccountExist +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of ExtRegisterWithNewAccount: the new account and its licence.
     */
    public static class ExtRegisterWithNewAccountResponse {
    	public String responseCode = null;
    	public String AuthKey = null;
    	public String AccountID = null;
    	public String Account = null;
    	public String Password = null;
    	public String SuperKey = null;
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String AutoRenew = "";
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "ExtRegisterWithNewAccountResponse [responseCode=" + responseCode +
    				", AuthKey=" + AuthKey +
    				", AccountID=" + AccountID +
    				", Account=" + Account +
    				", Password=" + Password +
    				", SuperKey=" + SuperKey +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", AutoRenew=" + AutoRenew +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of ExtTransferLicense: the licence moved to this device and the account it now uses.
     */
    public static class ExtTransferLicenseResponse {
    	public String responseCode = null;
    	public String BizType = "";
    	public String ExpireDate = "";
    	public String AutoRenew = "";
    	public String AccountID = null;
    	public String SuperKey = null;
    	public String UpdatedPID = null;
    	public String UpdatedVID = null;
    	public String AuthKey = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "ExtTransferLicenseResponse [responseCode=" + responseCode +
    				", BizType=" + BizType +
    				", ExpireDate=" + ExpireDate +
    				", AutoRenew=" + AutoRenew +
    				", AccountID=" + AccountID +
    				", SuperKey=" + SuperKey +
    				", UpdatedPID=" + UpdatedPID +
    				", UpdatedVID=" + UpdatedVID +
    				", AuthKey=" + AuthKey +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of ExtGetTransferLicenseList. The whole response is the job result that is
     * broadcast, so it is Serializable.
     */
    public static class ExtGetTransferLicenseListResponse implements Serializable {
    	private static final long serialVersionUID = 1L;

    	public String responseCode = null;
    	public String responseError = null;
    	/** The licences that can move here, per product line (the items ExtTransferLicense takes). */
    	public ExtTMMSDeviceInfoItem[] TMMSDeviceInfoList = null;
    	/**
    	 * Each element is filled into a new ExtTiDeviceInfoItem by a recursive fillParameters
    	 * call, which needs a public no-argument constructor on that class.
    	 */
    	public ExtTiDeviceInfoItem[] TiDeviceInfoList = null;
    	
    	@Override
    	public String toString() {
    		// The two arrays are left out of this text.
    		return "ExtGetTransferLicenseListResponse [responseCode=" + responseCode +
    				", responseError=" + responseError + "]";
    	}
    }

    /**
     * Answer of GetProductInfoList. ProductInfoList keeps the list as the JSON text the server
     * sent (getString gives an array as its JSON text); it is the job result, so it stays a String.
     */
    public static class GetProductInfoListResponse {
    	public String responseCode = null;
    	public String ProductInfoList = null;
    	public String responseError = null;
    	
    	@Override
    	public String toString() {
    		return "GetProductInfoListResponse [responseCode=" + responseCode +
    				", ProductInfoList=" + ProductInfoList +
    				", responseError=" + responseError + "]";
    	}
    }
}
