/*
 * Fetches downloadable editing resources and promotional data from a remote HTTP service and turns
 * the JSON replies into ResInfo, FestivalInfo and FestivalResBean objects. Each fetch builds a
 * query URL from fixed constants plus page, language, sort or width arguments, then calls
 * getRequest. getRequest returns the body on status 200, an empty string for other statuses, or
 * the CONNECTERROR sentinel on a connect timeout. The four typed list methods and
 * getsmallTypeListByPage read that reply the same way: null for a timeout or bad JSON, an empty
 * list for an empty body, otherwise one ResInfo per array element. The festival and activity
 * methods catch every exception, while getResNameById goes through postRequest with a form body.
 */
package com.cysaza.qditorvix.api;

import android.util.Log;

import com.cysaza.qditorvix.bean.ActivityInfo;
import com.cysaza.qditorvix.bean.FestivalInfo;
import com.cysaza.qditorvix.bean.FestivalResBean;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.util.CustomerHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResAPI {
    /**
     * Sentinel body that getRequest returns when the connection times out. Callers compare it with
     * equals, so a server reply whose body is exactly this text is also treated as a timeout.
     */
    public static final String CONNECTERROR = "connectError";
    public static final String JSONEXCEPTION = "jsonException";
    
    private static final String LATEST = "&newst=1";  //排序规则    最新但不是最热
    private static final String HOTEST = "&ren=1";     //排序规则    最热
    
    private static final String NAME_FETCH_URL = "http://www.res-host.example/banbanlanguage.php";
    private static final String BASE_URL = "http://www.res-host.example/banbanfodder.php?act=info";
    
    /**
     * Already carries a query string, so getFestivalInfo appends its extra parameters with a
     * leading ampersand.
     */
    public static final String FESTIVAL_URL = "http://www.res-host.example/active.php?act=Spring_Festival&author=YOUR_AUTHOR_KEY";
    /**
     * Ends with the width key, so getActivityInfo appends the screen width digits directly; a
     * width of 720 gives a URL ending in width=720.
     */
    public static final String ACTIVITY_URL = "http://www.res-host.example/active.php?act=propelling&width="; //推广活动
    
    /**
     * Category selectors appended to BASE_URL; each paged list method adds exactly one of these to
     * choose which resource kind the server lists.
     */
    private static final String ANIM = "&fodder=19";
    private static final String BORDER = "&fodder=18";
    private static final String STICKER = "&fodder=27";
    private static final String WORD = "&fodder=94";
    
    
    /**
     * Returns null when the request fails, the JSON cannot be parsed, or the result code is not 0.
     */
    public static FestivalInfo getActivityInfo(int screenWidth){  //获取推广活动信息
    	FestivalInfo festival = null;
    	try {
			String requestURL = ACTIVITY_URL + screenWidth;
			String response = ResAPI.getRequest(requestURL);
			Log.i("festival", response);
			JSONObject jObj = new JSONObject(response);
			// A result code of 0 is the only success case; any other code leaves festival null.
			if(jObj.getInt("result") == 0){
				festival = new FestivalInfo();
				JSONArray jArray = jObj.getJSONArray("banner");
				// Each banner element becomes one ActivityInfo. If an element lacks img or url,
				// the exception is caught below, but festival already exists, so the caller gets
				// the entries parsed before the bad element.
				for(int i=0; i<jArray.length(); i++){
					ActivityInfo activityInfo = new ActivityInfo();
					activityInfo.img_url = jArray.getJSONObject(i).getString("img");
					activityInfo.interface_url = jArray.getJSONObject(i).getString("url");
					festival.activityInfo.add(activityInfo);
				}
			}
		} catch (Exception e) {
			// An empty body from a non-200 reply fails JSON parsing and also ends here, so the
			// method returns null or a partial object.
			e.printStackTrace();
		}
		return festival;
    }
    public static FestivalInfo getFestivalInfo(int screenWidth){  //获取春节
    	FestivalInfo festival = null;
    	try {
			// Language is fixed at 1 here; a width of 1080 appends &width=1080&language=1 to
			// FESTIVAL_URL.
			String requestURL = FESTIVAL_URL + "&width=" + screenWidth + "&language=1";
			String response = ResAPI.getRequest(requestURL);
			Log.i("festival", response);
			JSONObject jObj = new JSONObject(response);
			// A non-zero code returns null. If the url key is missing after the object is created,
			// the caller gets an object with only img_url set.
			if(jObj.getInt("result") == 0){
				festival = new FestivalInfo();
				festival.img_url = jObj.getString("img");
				festival.festival_interface = jObj.getString("url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return festival;
    }
    public static FestivalResBean getFestivalRes(String url,int language){    //获取语言为index语言素材表4个id汇总
    	// Created before the try, so the caller always gets a non-null bean, even when the request
    	// or parsing fails. Fields from the failing step onward are left as the bean's defaults.
    	FestivalResBean festivalRes = new FestivalResBean();  
    	try {
 			String response = ResAPI.getRequest(url + "&language=" + language);
 			Log.i("festival", response + " " + "url " + url + "&language=" + language);
 			JSONObject jObjResult = new JSONObject(response);
 			
 			// The four arrays under Animation, Princess, Paster and Label map to ANIM, BORDER,
 			// STICKER and WORD. Unlike the paged lists, these read phone_img and phone_url for the
 			// thumbnail and download URL.
 			JSONArray jAnimArray = jObjResult.getJSONArray("Animation");
 			ArrayList<ResInfo> animList = new ArrayList<ResInfo>();
 			for(int i=0; i<jAnimArray.length(); i++){
 				ResInfo animResInfo = new ResInfo();
 				JSONObject jObj = jAnimArray.getJSONObject(i);
 				animResInfo.type = ResInfo.ANIM;
 				animResInfo.id = jObj.getInt("goods_id");
 				animResInfo.name = jObj.getString("goods_name");
 				animResInfo.resThumb = jObj.getString("phone_img");
 				animResInfo.downloadUrl = jObj.getString("phone_url");
 				animList.add(animResInfo);
 			}
 			festivalRes.animList = animList;
 			
 			JSONArray jBorderArray = jObjResult.getJSONArray("Princess");
 			ArrayList<ResInfo> borderList = new ArrayList<ResInfo>();
 			for(int i=0; i<jBorderArray.length(); i++){
 				ResInfo borderResInfo = new ResInfo();
 				JSONObject jObj = jBorderArray.getJSONObject(i);
 				borderResInfo.type = ResInfo.BORDER;
 				borderResInfo.id = jObj.getInt("goods_id");
 				borderResInfo.name = jObj.getString("goods_name");
 				borderResInfo.resThumb = jObj.getString("phone_img");
 				borderResInfo.downloadUrl = jObj.getString("phone_url");
 				borderList.add(borderResInfo);
 			}
 			festivalRes.borderList = borderList;
 			
 			JSONArray jStickerArray = jObjResult.getJSONArray("Paster");
 			ArrayList<ResInfo> stickerList = new ArrayList<ResInfo>();
 			for(int i=0; i<jStickerArray.length(); i++){
 				ResInfo stickerResInfo = new ResInfo();
 				JSONObject jObj = jStickerArray.getJSONObject(i);
 				stickerResInfo.type = ResInfo.STICKER;
 				stickerResInfo.id = jObj.getInt("goods_id");
 				stickerResInfo.name = jObj.getString("goods_name");
 				stickerResInfo.resThumb = jObj.getString("phone_img");
 				stickerResInfo.downloadUrl = jObj.getString("phone_url");
 				stickerList.add(stickerResInfo);
 			}
 			festivalRes.stickerList = stickerList;
 			
 			JSONArray jWordArray = jObjResult.getJSONArray("Label");
 			ArrayList<ResInfo> wordList = new ArrayList<ResInfo>();
 			for(int i=0; i<jWordArray.length(); i++){
 				ResInfo wordResInfo = new ResInfo();
 				JSONObject jObj = jWordArray.getJSONObject(i);
 				wordResInfo.type = ResInfo.WORD ;
 				wordResInfo.id = jObj.getInt("goods_id");
 				wordResInfo.name = jObj.getString("goods_name");
 				wordResInfo.resThumb = jObj.getString("phone_img");
 				wordResInfo.downloadUrl = jObj.getString("phone_url");
 				wordList.add(wordResInfo);
 			}
 			festivalRes.wordList = wordList;
 			
 			// Each archive object pairs a zip URL with a comma-separated id string, so "3,7,12"
 			// becomes {3, 7, 12}. An empty string splits into one empty element, and
 			// Integer.valueOf then throws NumberFormatException, as it does for spaced ids like
 			// "3, 7". The catch below swallows it and leaves every later field unset.
 			JSONObject jObjAnim = jObjResult.getJSONObject("Animationbao");
 			festivalRes.animZipUrl = jObjAnim.getString("url");
 			String idsStr = jObjAnim.getString("ids");
 			String idsStrArray[] = idsStr.split(",");
 			int[] animIds = new int[idsStrArray.length];
 			for(int i=0; i<idsStrArray.length; i++){
 				animIds[i] = Integer.valueOf(idsStrArray[i]);
 			}
 			festivalRes.animIds = animIds;
 			
 			JSONObject jObjBorder = jObjResult.getJSONObject("Princessbao");
 			festivalRes.borderZipUrl = jObjBorder.getString("url");
 			String idsBorderArray[] = jObjBorder.getString("ids").split(",");
 			int[] borderIds = new int[idsBorderArray.length];
 			for(int i=0; i<idsBorderArray.length; i++){
 				borderIds[i] = Integer.valueOf(idsBorderArray[i]);
 			}
 			festivalRes.borderIds = borderIds;
 			
 			JSONObject jObjSticker = jObjResult.getJSONObject("Pasterbao");
 			festivalRes.stickerZipUrl = jObjSticker.getString("url");
 			String idsStickerArray[] = jObjSticker.getString("ids").split(",");
 			int[] stickerIds = new int[idsStickerArray.length];
 			for(int i=0; i<idsStickerArray.length; i++){
 				stickerIds[i] = Integer.valueOf(idsStickerArray[i]);
 			}
 			festivalRes.stickerIds = stickerIds;
 			
 			JSONObject jObjWord = jObjResult.getJSONObject("Labelbao");
 			festivalRes.wordZipUrl = jObjWord.getString("url");
 			String idsWordArray[] = jObjWord.getString("ids").split(",");
 			int[] wordIds = new int[idsWordArray.length];
 			for(int i=0; i<idsWordArray.length; i++){
 				wordIds[i] = Integer.valueOf(idsWordArray[i]);
 			}
 			festivalRes.wordIds = wordIds;
 		
 			// Allbao holds one combined archive URL plus a separate id string per category. Each
 			// string is stored as a list in allIds under its ResInfo type constant, in the order
 			// ANIM, BORDER, STICKER, WORD.
 			JSONObject jObjAll = jObjResult.getJSONObject("Allbao");
 			festivalRes.allZipUrl = jObjAll.getString("url");
 			String allAnimIdStrs[] = jObjAll.getString("animid").split(",");
 			ArrayList<Integer> allAnimIds = new ArrayList<Integer>();
 			for(int i=0; i<allAnimIdStrs.length; i++){
 				allAnimIds.add(Integer.valueOf(allAnimIdStrs[i]));
 			}
 			festivalRes.allIds.put(ResInfo.ANIM, allAnimIds);
 			String allBorderIdStrs[] = jObjAll.getString("borderid").split(",");
 			ArrayList<Integer> allBorderIds = new ArrayList<Integer>();
 			for(int i=0; i<allBorderIdStrs.length; i++){
 				allBorderIds.add(Integer.valueOf(allBorderIdStrs[i]));
 			}
 			festivalRes.allIds.put(ResInfo.BORDER, allBorderIds);
 			String allStickIdStrs[] = jObjAll.getString("stickerid").split(",");
 			ArrayList<Integer> allStickIds = new ArrayList<Integer>();
 			for(int i=0; i<allStickIdStrs.length; i++){
 				allStickIds.add(Integer.valueOf(allStickIdStrs[i]));
 			}
 			festivalRes.allIds.put(ResInfo.STICKER, allStickIds);
 			String allWordIdStrs[] = jObjAll.getString("wordid").split(",");
 			ArrayList<Integer> allWordIds = new ArrayList<Integer>();
 			for(int i=0; i<allWordIdStrs.length; i++){
 				allWordIds.add(Integer.valueOf(allWordIdStrs[i]));
 			}
 			festivalRes.allIds.put(ResInfo.WORD, allWordIds);
 		} catch (Exception e) {
 			// Catches network, JSON and number-format failures alike, so partial results are
 			// returned without any signal to the caller.
 			e.printStackTrace();
 		}
     	return festivalRes;	
    }
    
    /**
     * Posts the form fields act=info and id; for id 42 the UTF-8 body is act=info&id=42. The raw
     * body is returned unparsed, or an empty string on a 404 or an I/O failure.
     */
    public static String getResNameById(long id) {  //获取id对应的name
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "info"));
        params.add(new BasicNameValuePair("id", "" + id));
        return postRequest(NAME_FETCH_URL, params);
    }
    
    /**
     * A sort of 1 appends the hottest order and 2 the newest; any other value adds no sort
     * parameter. For sort 1, page 3 and language 0, the URL is BASE_URL followed by
     * &language=0&fodder=19&page=3&ren=1.
     */
    public static List<ResInfo> getAnimListByPage(int sort , int page, int language) throws Exception{    //获取动画列表    sort(推荐或者最新id)
    	String request = BASE_URL + "&language=" + language + ANIM + "&page=" + page;
    	if (sort == 1) {
			request += HOTEST; 
		}
		if (sort == 2) {
			request += LATEST; 
		}
        String response = getRequest(request);
        List<ResInfo> resList = null;
        // There are three outcomes: a timeout gives null, an empty body gives an empty list, and
        // anything else is parsed as a JSON array.
        if(response.equals(CONNECTERROR)){
        	resList = null;
        }    
        else if(!response.equals("") && response != null ){
    		resList = new ArrayList<ResInfo>();
            try {
            	JSONArray jArray = new JSONArray(response);
            	for(int i=0; i<jArray.length(); i++){
            		JSONObject jObj = jArray.getJSONObject(i);
            		ResInfo resInfo = new ResInfo();
            		resInfo.type = ResInfo.ANIM;
            		resInfo.id = jObj.getInt("goods_id");
            		resInfo.name = jObj.getString("goods_name");
            		resInfo.resThumb = jObj.getString("goods_thumb");
            		resInfo.downloadUrl = jObj.getString("goods_down_url");
            		// The server repeats the shu field on every item, so the total page count can
            		// be read from any element to know when to stop paging.
            		resInfo.totalPageNum = jObj.getInt("shu");   //分页数
            		resInfo.fileSize = jObj.getString("fileSize");
            		resList.add(resInfo);
            	}
            } 
            catch (JSONException e) {
            	// A malformed element discards the whole list, including the items already parsed.
            	// Exceptions from getRequest other than a connect timeout are not caught here and
            	// reach the caller.
            	resList = null;
            }
    	} 
    	else {
			// Collections.emptyList is immutable, so callers must not add to this result.
			resList = Collections.emptyList();
		}
        return resList;
    }
    
    /**
     * Same request and reply handling as getAnimListByPage, but with the BORDER category selector
     * and type.
     */
    public static List<ResInfo> getBorderListByPage(int sort,int page,int language) throws Exception{   
    	String request = BASE_URL + "&language=" + language + BORDER + "&page=" + page;
    	if (sort == 1) {
			request += HOTEST; 
		}
		if (sort == 2) {
			request += LATEST; 
		}
        String response = getRequest(request);
        List<ResInfo> resList = null;
        if(response.equals(CONNECTERROR)){
        	resList = null;
        }    
        else if(!response.equals("") && response != null ){
    		resList = new ArrayList<ResInfo>();
            try {
            	JSONArray jArray = new JSONArray(response);
            	for(int i=0; i<jArray.length(); i++){
            		JSONObject jObj = jArray.getJSONObject(i);
            		ResInfo resInfo = new ResInfo();
            		resInfo.type = ResInfo.BORDER;
            		resInfo.id = jObj.getInt("goods_id");
            		resInfo.name = jObj.getString("goods_name");
            		resInfo.resThumb = jObj.getString("goods_thumb");
            		resInfo.downloadUrl = jObj.getString("goods_down_url");
            		resInfo.totalPageNum = jObj.getInt("shu");
            		resInfo.fileSize = jObj.getString("fileSize");
            		resList.add(resInfo);
            	}
            } 
            catch (JSONException e) {
            	// Any parse failure discards the partially built list.
            	resList = null;
            }
        } 
    	else {
			resList = Collections.emptyList();
		}
        return resList;
    }
    
    /**
     * Same request and reply handling as getAnimListByPage, but with the STICKER category selector
     * and type.
     */
    public static List<ResInfo> getStickerListByPage(int sort,int page,int language) throws Exception{   
    	String request = BASE_URL + "&language=" + language + STICKER + "&page=" + page;
    	if (sort == 1) {
			request += HOTEST; 
		}
		if (sort == 2) {
			request += LATEST; 
		}
        String response = getRequest(request);
        List<ResInfo> resList = null;
        if(response.equals(CONNECTERROR)){
        	resList = null;
        }    
        else if(!response.equals("") && response != null ){
    		resList = new ArrayList<ResInfo>();
            try {
            	JSONArray jArray = new JSONArray(response);
            	for(int i=0; i<jArray.length(); i++){
            		JSONObject jObj = jArray.getJSONObject(i);
            		ResInfo resInfo = new ResInfo();
            		resInfo.type = ResInfo.STICKER;
            		resInfo.id = jObj.getInt("goods_id");
            		resInfo.name = jObj.getString("goods_name");
            		resInfo.resThumb = jObj.getString("goods_thumb");
            		resInfo.downloadUrl = jObj.getString("goods_down_url");
            		resInfo.totalPageNum = jObj.getInt("shu");
            		resInfo.fileSize = jObj.getString("fileSize");
            		resList.add(resInfo);
            	}
            } 
            catch (JSONException e) {
            	// Any parse failure discards the partially built list.
            	resList = null;
            }
        } 
    	else {
			resList = Collections.emptyList();
		}
        return resList;
    }
    
    /**
     * Same request and reply handling as getAnimListByPage, but with the WORD category selector
     * and type.
     */
    public static List<ResInfo> getWordListByPage(int sort,int page,int language) throws Exception{    
    	String request = BASE_URL + "&language=" + language + WORD + "&page=" + page;
    	if (sort == 1) {
			request += HOTEST; 
		}
		if (sort == 2) {
			request += LATEST; 
		}
        String response = getRequest(request);
        List<ResInfo> resList = null;
        if(response.equals(CONNECTERROR)){
        	resList = null;
        }    
        else if(!response.equals("") && response != null ){
    		resList = new ArrayList<ResInfo>();
            try {
            	JSONArray jArray = new JSONArray(response);
            	for(int i=0; i<jArray.length(); i++){
            		JSONObject jObj = jArray.getJSONObject(i);
            		ResInfo resInfo = new ResInfo();
            		resInfo.type = ResInfo.WORD;   //label
            		resInfo.id = jObj.getInt("goods_id");
            		resInfo.name = jObj.getString("goods_name");
            		resInfo.resThumb = jObj.getString("goods_thumb");
            		resInfo.downloadUrl = jObj.getString("goods_down_url");
            		resInfo.totalPageNum = jObj.getInt("shu");
            		resInfo.fileSize = jObj.getString("fileSize");
            		resList.add(resInfo);
            	}
            } 
            catch (JSONException e) {
            	// Any parse failure discards the partially built list.
            	resList = null;
            }
        } 
    	else {
			resList = Collections.emptyList();
		}
        return resList;
    }

    /**
     * Returns the body text for a 200 reply, an empty string for other statuses, or CONNECTERROR
     * on a connect timeout; other failures are thrown.
     */
    public static String getRequest(String url) throws Exception {
        HttpClient httpClient = CustomerHttpClient.getHttpClient();
        HttpGet request = new HttpGet(url);
        String result = "";
        HttpParams httpParams = httpClient.getParams();    
        // Sets both the socket and connection timeouts to 10 seconds and attaches the parameter
        // object to the request, so the client that executes it below applies them as
        // request-level settings.
        httpParams.setParameter("http.socket.timeout", new Integer(10000));
        httpParams.setParameter("http.connection.timeout", new Integer(10000));
        request.setParams(httpParams);
        try {
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // Any status other than 200 leaves result as the empty string, which the list methods
            // turn into an empty list.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity());
                Log.v("eeee","result"+result);
            }
        }catch(ConnectTimeoutException e){
        	// Only a connect timeout maps to the sentinel. Read timeouts and other IOExceptions
        	// propagate through the declared throws clause.
        	result = CONNECTERROR;
        }
        return result;
    }
    /**
     * Never throws checked exceptions: encoding, protocol, parse and I/O failures are printed and
     * yield an empty string.
     */
    public static String postRequest(String url, List<? extends NameValuePair> params) {
        String result = "";
        try {
            HttpPost request = new HttpPost(url);
            // A null list is replaced with an empty one, so the request still carries an empty
            // form entity instead of failing.
            if (params == null)
                params = new ArrayList<NameValuePair>();
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // Only 404 is rejected; every other status, including server errors, has its body
            // returned as if it were valid.
            if (httpResponse.getStatusLine().getStatusCode() != 404) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }
    
    /**
     * The url must already end with a question mark or an ampersand, because page is appended with
     * no separator. For a url ending in ?act=x&, page 2 and language 1, the request ends in
     * ?act=x&page=2&language=1 plus any sort parameter.
     */
    public static List<ResInfo> getsmallTypeListByPage(int sort, int page,String url, int type,int language) throws Exception {    //获取小类别分类列表
    	String request =url+ "page=" + page + "&language=" + language;
    	if (sort == 1) {
			request += HOTEST; 
		}
		if (sort == 2) {
			request += LATEST; 
		}
        String response = getRequest(request);
        List<ResInfo> resList = null;
        // Same three-way reply handling as the typed list methods: a timeout gives null, an empty
        // body an empty list, and bad JSON null.
        if(response.equals(CONNECTERROR)){
        	resList = null;
        }    
        else if(!response.equals("") && response != null ){
    		resList = new ArrayList<ResInfo>();
            try {
            	JSONArray jArray = new JSONArray(response);
            	for(int i=0; i<jArray.length(); i++){
            		JSONObject jObj = jArray.getJSONObject(i);
            		ResInfo resInfo = new ResInfo();
            		// The category comes from the caller instead of a fixed constant, so one
            		// method can fill lists of any ResInfo type.
            		resInfo.type = type;
            		resInfo.id = jObj.getInt("goods_id");
            		resInfo.name = jObj.getString("goods_name");
            		resInfo.resThumb = jObj.getString("goods_thumb");
            		resInfo.downloadUrl = jObj.getString("goods_down_url");
            		// The page count is repeated on each item, as in the typed list methods.
            		resInfo.totalPageNum = jObj.getInt("shu");     //总页数
            		resInfo.fileSize = jObj.getString("fileSize");
            		resList.add(resInfo);
            	}
            } 
            catch (JSONException e) {
            	resList = null;
            }
    	} 
    	else {
			// An immutable empty list; callers must not add to it.
			resList = Collections.emptyList();
		}
        return resList;
    }
}
