/*
 * Wraps the Apache HttpClient for the mobile API rooted at url. The execute overloads send a
 * method and a path. The one-argument form puts the locale into a JSON object and delegates to the
 * JSON form, which sends a JSON body for POST and PUT and a URL-encoded JSON query for GET and
 * DELETE. The name-value form does the same with form encoding. Both read the whole response as
 * text and turn a non-2xx status into EvrevikAPI.Exception carrying the server's "message" and the
 * status code. uploadFile posts an audio file as a multipart form with flattened JSON fields, and
 * download copies a URL to a local file.
 */
package com.evrevik.api;

import android.util.Log;

import com.evrevik.api.models.Kik;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers for the mobile API. Each request adds a "locale_ios" value taken from
 * EvrevikAPI.locale, which must be set first.
 */
public class EvrevikAPI {

	private static final String prod_url = "https://www.appserver.example/api/mobile";
	private static final String dev_url = "https://dev.appserver.example/api/mobile";

	// Production API, unless the "evrevik.api.url" setting points elsewhere (e.g. a local server)
	public static final String url = System.getProperty("evrevik.api.url", prod_url);
    /**
     * Read by every execute overload when it adds the locale_ios value; uploadFile and download do
     * not use it.
     */
    public static Locale locale;

    public static enum HttpMethod{
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Gives the method's name for the error log line; a null method throws a NullPointerException
     * at the switch.
     */
    private static String toString(HttpMethod method){
    	String result = "";
    	
    	switch (method) {
	    	case GET:
	            result = "GET";
	            break;
	    	case POST:
	            result = "POST";
	            break;
	    	case DELETE:
	    		result = "DELETE";
	    		break;
	        case PUT:
	            result = "PUT";
	            break;
    	}
    	
    	return result;
    }

    public static String getShareMessage(Kik kik) {
    	return String.format("%s/kiks/%d", url.replace("api/mobile", "mobile"), kik.getId());
    }
    
    public static String execute(HttpMethod method, String request) throws Exception {
    	String result = null;
    	
    	try {
	    	JSONObject localeObject = new JSONObject();
			// Throws a NullPointerException if locale is still null. The JSON overload sets the
			// same key again, with the same value.
			localeObject.put("locale_ios", EvrevikAPI.locale.toString());
			result = execute(method, request, localeObject);
		}
    	catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }
    
    public static String execute(HttpMethod method, String request, JSONObject json) throws Exception {
    	
    	//Building the request
        HttpRequestBase http_request = null;

        BasicHttpParams params = new BasicHttpParams();
        String result = null;
		InputStream instream = null;
		
		try{
			// A null json is replaced here, so the json != null checks below always pass and
			// GET/DELETE always get a query string.
			if (json == null) {
				json = new JSONObject();
	        }

			try {
				// The object is changed in place, so a caller's JSONObject keeps the locale_ios
				// key after the call.
				json.put("locale_ios", locale.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

	        switch(method){
	            case POST:
	                http_request = new HttpPost(EvrevikAPI.url+request);
                    if(json != null){
                        StringEntity se_post = new StringEntity(json.toString(), "UTF-8");
                        se_post.setContentEncoding("UTF-8");
                        se_post.setContentType(new BasicHeader("Content-Type", "application/json"));
                        ((HttpPost)http_request).setEntity(se_post);
                    }
	                break;
	            case PUT:
	                http_request = new HttpPut(EvrevikAPI.url+request);
                    if(json != null){
                        StringEntity se_post = new StringEntity(json.toString(), "UTF-8");
                        se_post.setContentEncoding("UTF-8");
                        se_post.setContentType(new BasicHeader("Content-Type", "application/json"));
                        ((HttpPut)http_request).setEntity(se_post);
                    }
	                break;
	            case DELETE:
	            	// The whole JSON text becomes one encoded query string without a name. For
	            	// example, {"locale_ios":"en_US"} becomes
	            	// ?%7B%22locale_ios%22%3A%22en_US%22%7D.
	            	http_request = new HttpDelete(EvrevikAPI.url+request+(json==null ? "" : "?"+URLEncoder.encode(json.toString(), "UTF-8")));
	            	break;
	            case GET:
	            	http_request = new HttpGet(EvrevikAPI.url+request+(json==null ? "" : "?"+URLEncoder.encode(json.toString(), "UTF-8")));
	            	break;
	        }
	        // Set on every method, including GET and DELETE, which carry no body.
	        http_request.setHeader("Content-Encoding", "UTF-8");
            http_request.setHeader("Content-Type", "application/json");
            //Sending the request
    	    HttpClient client = new DefaultHttpClient(params);
    	    HttpResponse response = client.execute(http_request);
    	    
    	    HttpEntity entity = response.getEntity();
    	    // A Simple JSON Response Read; a response without a body (e.g. 204) reads as ""
    	    instream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);

    	    BufferedReader reader = new BufferedReader(
    	            new InputStreamReader(instream, "UTF-8"), 8);
    	    StringBuilder sb = new StringBuilder();

    	    String line = null;
    	    while ((line = reader.readLine()) != null) {
    	        // Each line gets a trailing "\n", so a non-empty body always ends with a newline.
    	        sb.append(line + "\n");
    	    }
    	    result = sb.toString();


    	    int code = response.getStatusLine().getStatusCode();
    	    // Only a hundreds digit of 2 counts as success. For example, 204 gives 2 and returns
    	    // the body; 404 gives 4 and throws.
    	    if ((code / 100) % 10 != 2) {
                String msg = response.getStatusLine().getReasonPhrase();
                
                // An error without a body or a Content-Type header keeps the reason phrase.
                if(entity != null && entity.getContentType() != null && entity.getContentType().getValue().contains("application/json"))
                {
                    Log.e("API",String.format("Server responded with code %d : %s \n Request : %s:%s \n", code, result, toString(method), EvrevikAPI.url+request));

                    try {
                        JSONObject j = new JSONObject(result);
                        // If the body isn't a JSON object with a "message" string, the
                        // JSONException is printed and the reason phrase is kept.
                        msg = j.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            	// Thrown inside the try, but none of the three catch clauses matches an
            	// EvrevikAPI.Exception, so it reaches the caller with its status code intact.
            	throw new Exception(msg, code);
    	    }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Transport and encoding failures are wrapped without a status, so getHttpErrorCode()
			// returns 0 for them.
			throw new Exception(e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		finally {
			// Runs for both successful and failing calls. A failure while closing throws a new
			// exception, which replaces any exception already on its way out.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception(e);
				}
			}
		}
        
        return result;
    }

    public static String execute(HttpMethod method, String request, List<NameValuePair> nameValuePairs) throws Exception {

        //Building the request
        HttpRequestBase http_request = null;


        BasicHttpParams params = new BasicHttpParams();
        String result = null;
        InputStream instream = null;

        try{
            if (nameValuePairs == null) {
                nameValuePairs = new ArrayList<>();
            }
            // The locale pair is appended to the caller's list itself; reusing one list for
            // several calls adds another locale_ios entry each time.
            nameValuePairs.add(new BasicNameValuePair("locale_ios", EvrevikAPI.locale.toString()));

            switch(method){
                case POST:
                    http_request = new HttpPost(EvrevikAPI.url+request);
                    UrlEncodedFormEntity post_entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                    post_entity.setContentEncoding("UTF-8");
                    post_entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));
                    ((HttpPost)http_request).setEntity(post_entity);
                    break;
                case PUT:
                    http_request = new HttpPut(EvrevikAPI.url+request);
                    UrlEncodedFormEntity put_entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                    put_entity.setContentEncoding("UTF-8");
                    put_entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));
                    ((HttpPut)http_request).setEntity(put_entity);
                    break;
                case DELETE:
                    // Pairs are form-encoded into the query. For example, [(id, 7), (locale_ios,
                    // en_US)] gives ?id=7&locale_ios=en_US.
                    http_request = new HttpDelete(EvrevikAPI.url+request+"?"+URLEncodedUtils.format(nameValuePairs, "UTF-8"));
                    break;
                case GET:
                    http_request = new HttpGet(EvrevikAPI.url+request+"?"+URLEncodedUtils.format(nameValuePairs, "UTF-8"));
                    break;
            }
            // This header replaces the entity's content type on every method, so GET and DELETE
            // declare a form type even without a body.
            http_request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            //Sending the request
            HttpClient client = new DefaultHttpClient(params);
            HttpResponse response = client.execute(http_request);

            HttpEntity entity = response.getEntity();
            // A Simple JSON Response Read; a response without a body (e.g. 204) reads as ""
            instream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(instream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result = sb.toString();


            int code = response.getStatusLine().getStatusCode();
            if ((code / 100) % 10 != 2) {
                String msg = response.getStatusLine().getReasonPhrase();

                if(entity != null && entity.getContentType() != null && entity.getContentType().getValue().contains("application/json"))
                {
                    Log.e("API",String.format("Server responded with code %d : %s \n Request : %s:%s \n", code, result, toString(method), EvrevikAPI.url+request));

                    try {
                        JSONObject j = new JSONObject(result);
                        msg = j.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Same status rule as the JSON overload: any status outside the 2xx hundreds ends
                // in an exception carrying the server's message or the reason phrase.
                throw new Exception(msg, code);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new Exception(e);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new Exception(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(e);
        }
        finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new Exception(e);
                }
            }
        }

        return result;
    }

    /**
     * Returns true once every byte is written to destination. Any exception, including a bad URL
     * or an unwritable path, is swallowed and gives false.
     */
    public static boolean download(String fileToDL, String destination) throws Exception{
        boolean success = false;
        int count;
        try {

            URL url = new URL(fileToDL);
            URLConnection conexion = url.openConnection();
            conexion.connect();

            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conexion.getContentLength();

            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

            // Bytes are read through url.openStream, a separate connection from the one above, and
            // copied in chunks of up to 1024 bytes until read returns -1.
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(destination);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            return true;
        } catch (java.lang.Exception e) {
        }
        return success;
    }

    public static class Exception extends java.lang.Exception{
    	
    	/**
    	 * Stays 0 unless the (String, int) constructor is used, which only the status checks do.
    	 */
    	private int httpErrorCode;
    	
    	public int getHttpErrorCode() {
			return httpErrorCode;
		}
    	public Exception(String errorMessage, int errorCode) {
			super(errorMessage);
			this.httpErrorCode = errorCode;
		}
		public Exception(String detailMessage) {
            super(detailMessage);
        }

        public Exception(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public Exception(Throwable throwable) {
            super(throwable);
        }
    }



    /**
     * Unlike execute, it adds no locale_ios value. The file goes in a part named "sound" typed
     * audio/m4a, and each JSON leaf becomes its own text part.
     */
    public static String uploadFile(String request, String uploadFileUri, JSONObject json) throws Exception{
        try {
            HttpClient httpClient = new DefaultHttpClient();  
            HttpPost postRequest = new HttpPost(EvrevikAPI.url+request);  

            File file = new File(uploadFileUri);
            
            FileBody bin = new FileBody(file, "audio/m4a");
        	
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    reqEntity.addPart("sound", bin);
		    
		    if (json != null) {
		    	jsonToMultiform(json, reqEntity);
		    }
		    
		    postRequest.setEntity(reqEntity);

            // The whole multipart body, file bytes included, is written to memory only so that it
            // can be logged before the request is sent.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            reqEntity.writeTo(bytes);
            String content = bytes.toString();
            Log.d("API", String.format("Data : \n%s", content));
		    
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));  

            String sResponse;  
            StringBuilder s = new StringBuilder();  
              
            while ((sResponse = reader.readLine()) != null) {
               // Lines are joined with no separator, so the newlines of the body are dropped.
               s = s.append(sResponse);  
            }  
            System.out.println("Response: " + s);
            // An error status is thrown with the server's "message", or the reason phrase.
            int code = response.getStatusLine().getStatusCode();
            // Any status outside 200–299 throws here, with the server's "message" if the body
            // parses as JSON.
            if (code / 100 != 2) {
                String msg = response.getStatusLine().getReasonPhrase();
                try {
                    msg = new JSONObject(s.toString()).getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                throw new Exception(msg, code);
            }
            return s.toString();
		} catch (java.lang.Exception e) {
			// This catch also catches the exception thrown above and keeps only its message, so
			// callers of uploadFile always see a status code of 0.
			throw new Exception(e.getMessage());
		}
    }
    
    /**
     * Joins the pairs as name=value with "&" between them, each side URL-encoded. For example, (a,
     * "x y") and (b, "1") give "a=x+y&b=1"; an empty list gives "".
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException  
    {  
        StringBuilder result = new StringBuilder();  
        boolean first = true;  
      
        for (NameValuePair pair : params)  
        {  
            if (first)  
                first = false;  
            else  
                result.append("&");  
      
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));  
            result.append("=");  
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));  
        }  
      
        return result.toString();  
    }
    
    private static void jsonToMultiform(JSONObject json, MultipartEntity entity){
    	jsonToMultiform(json, entity, "");
    }
    
    /**
     * Nested objects become bracketed keys through recursion. For example,
     * {"kik":{"title":"Hi","meta":{"n":1}}} adds "kik[title]"="Hi" and "kik[meta][n]"="1".
     */
    private static void jsonToMultiform(JSONObject json, MultipartEntity entity, String parent){
    	for(Iterator<?> iterator = json.keys(); iterator.hasNext();) {
            String jsonKey = (String) iterator.next();
            String formKey = "";
            
            if (parent.isEmpty()) {
            	formKey = jsonKey;
			} else {
				formKey = String.format("%s[%s]", parent,jsonKey);
			}
            
	    	try {
	    		
	    		if (json.get(jsonKey) instanceof JSONObject) {
	    			JSONObject completObject = (JSONObject) json.get(jsonKey);
	    			jsonToMultiform(completObject, entity,formKey);
	    		}else{
		    		// Non-object values, arrays included, are added as their toString text. A key
		    		// whose value fails to read or encode is printed and skipped.
		    		entity.addPart(formKey, new StringBody(json.get(jsonKey).toString()));
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
    }
}
