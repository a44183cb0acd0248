package com.meldelix.ADM;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SendADM {
	
	/**
	 * Exchanges the client id and secret for an OAuth access token through a form-encoded POST.
	 * Each value is URL-encoded so reserved characters in the id or secret cannot split the body
	 * into extra fields.
	 */
	public static String getAuthToken(String clientId, String clientSecret) throws Exception
	{
		String urlParameters =  
                "grant_type=" +URLEncoder.encode("client_credentials", "UTF-8") + 
                "&scope="      +URLEncoder.encode("messaging:push","UTF-8") + 
                "&client_id="  +URLEncoder.encode(clientId,"UTF-8") + 
                "&client_secret="  +URLEncoder.encode(clientSecret,"UTF-8" ); 
		
        URL url = new URL(System.getProperty("adm.auth.url", "https://api.amazon.com/auth/O2/token"));	
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();   
        con.setDoOutput(true); 
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type" ,"application/x-www-form-urlencoded" );   
        con.setRequestProperty("Charset", "UTF-8"); 
        
        // The body goes out before any response is read. getOutputStream already opens the
        // connection, so the later connect() has no further effect.
        OutputStream os = con.getOutputStream();
        os.write(urlParameters.getBytes("UTF-8"));
		os.flush();
		os.close();
		con.connect();
		InputStream inputstream = con.getInputStream();
        String result = parseResponse(inputstream);
        System.out.println(result);
		HashMap<String, String> map = null;
		 try{
			 // The response is read as a flat string-to-string map, and only its access_token
			 // entry is used.
			 map = new Gson().fromJson(result, new TypeToken<HashMap<String, String>>(){}.getType());
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		// Returns null when the response has no access_token entry.
		return map.get("access_token");
	}
	
	public static void main(String[] args) { 

        try {
        	String clientId = "YOUR_CLIENT_ID";
        	String clientSecret = "YOUR_CLIENT_SECRET";
        	
        	String accessToken = getAuthToken(clientId, clientSecret);
        	System.out.println(accessToken);
        	String deviceId = "YOUR_REGISTRATION_ID";
        	sendMessageToDevice(deviceId, accessToken);
        }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins all lines with the line breaks dropped, so a multi-line JSON body comes back as one
	 * string, then closes the stream. The bytes are decoded with the platform default charset.
	 */
	private static String parseResponse(InputStream stream) throws Exception
	{
		InputStreamReader sr = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(sr);
		String line = br.readLine();
		StringBuilder sb = new StringBuilder();
		while(line != null) 
		{
			sb.append(line);
			line = br.readLine();
		}
		br.close();
		return sb.toString();
	}
	
	/**
	 * The notification fields are serialized to a JSON string and nested under data.payload. The
	 * device therefore receives "payload" as a single string extra, which MeldelixADMIntentService
	 * parses back into JSON.
	 */
	public static void sendMessageToDevice(String registrationId, String accessToken) throws Exception
	{
		registrationId = URLEncoder.encode(registrationId,"UTF-8");
		Map map = new HashMap();

		Type type = new TypeToken<HashMap<String, String>>(){}.getType();
		Map androidMap = new HashMap();
		androidMap.put("alert", "zdk alpha test pn1");
		androidMap.put("badge", 1);
		
		Map payloadMap = new HashMap();
		payloadMap.put("title", "adm test sending by java");
		payloadMap.put("android", androidMap);
		payloadMap.put("creativeId", "1_1");
		payloadMap.put("trackerClass", "apple");
		payloadMap.put("secondKey", "secondValue");
		
		// JSON representation of the payload
		
		String payloadJsonString = new Gson().toJson(payloadMap, type);
		Map dataMap = new HashMap();
		dataMap.put("payload", payloadJsonString);//request body 2
		map.put("data", dataMap);//request body 1
		map.put("consolidationKey", "newSync");//optional request body - used for grouping messages
		// 86400 seconds is one day.
		map.put("expiresAfter", 86400);//optional request body - in seconds
		
		// serialize the request body
		String sendLoadJsonString = new Gson().toJson(map, type);
		
		String messagesUrl = System.getProperty("adm.messages.url", "https://api.amazon.com/messaging/registrations/%1$s/messages");
		System.out.println(String.format(messagesUrl, registrationId));
	
		URL url = new URL(String.format(messagesUrl, registrationId));
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();   
		con.setRequestMethod("POST");
	    con.setDoOutput(true);
	    con.setRequestProperty("content-type", "application/json");//request header - Content type of the body of the POST request
	    con.setRequestProperty("accept", "application/json");//request header - Expected response type. Should be "application/json"
	    con.setRequestProperty("X-Amzn-Type-Version", "com.amazon.device.messaging.ADMMessage@1.0");
	    //request header - The value should be: "com.amazon.device.messaging.ADMMessage@1.0"
	    con.setRequestProperty("X-Amzn-Accept-Type", "com.amazon.device.messaging.ADMSendResult@1.0");
	    //request header - The value should be: "com.amazon.device.messaging.ADMSendResult@1.0"
	    con.setRequestProperty("Authorization", "Bearer " + accessToken);//request header - Contains your access token
	    System.out.println(sendLoadJsonString);
	    OutputStream os = con.getOutputStream();
		os.write(sendLoadJsonString.getBytes(), 0, sendLoadJsonString.getBytes().length);
		os.flush();
		os.close();
		con.connect();
	    int responseCode =  con.getResponseCode();
	    // Any status other than 200 is raised together with the error body, so the caller sees
	    // both the code and the message.
	    if (responseCode != HttpsURLConnection.HTTP_OK) {
	    		 String result = parseResponse(con.getErrorStream());
   	            throw new RuntimeException(String.format("ERROR: The enqueue request failed with a %d response code, with the following message: %s",
   	            		responseCode , result));
	     	
	    }else{

		    InputStream inputstream = con.getInputStream();
		    String result = parseResponse(inputstream);
		    System.out.println(result);
			HashMap<String, String> resultMap = null;
			 try{
				 resultMap = new Gson().fromJson(result, new TypeToken<HashMap<String, String>>(){}.getType());
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			// Success is printed only when the returned registrationID matches the id placed in
			// the URL.
			if(resultMap.get("registrationID").equals(registrationId)){
				System.out.println("send pn successfully!");
			}
	    }
	}
}
