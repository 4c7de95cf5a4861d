package com.elnerex;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI
{
    private static final String TAG = "PointsMap";

    private static final String SERVER_URL = "http://mapservice.example/";
    private static final String SERVER_URL_GET_CITIES = "http://mapservice.example/map/get_cities.php";
    private static final String SERVER_URL_GET_POINTS = "http://mapservice.example/map/get_points.php";
    private static final String SERVER_URL_GET_NEAR_POINTS = "http://mapservice.example/map/get_near_points.php";

    private static final String JSON_STATE_ERROR = "bStateError";

    private static final String JSON_MSG = "sMsg";
    private static final String JSON_MSG_TITLE = "sMsgTitle";

    private static final String JSON_CITIES = "cities";

    private static final String JSON_POINTS = "points";

    private static final String PARAM_CITY_NAME = "city_name";
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LON = "lon";

    /**
     * Отправить GET запрос
     * @param url URL
     * @param params параметры
     * @return ответ сервера или строка с текстом ошибки начинающаяся с слова "ERROR"
     */
    public static String sendGetRequest(String url, HashMap<String, String> params)
    {
		// Callers tell failure apart only by the "ERROR" prefix, so a reply body that itself
		// starts with "ERROR" is taken as a failure too.
		String responseString;
		String urlstring = url + getStringWithParam(params);
		Log.d(TAG, "urlstring = " + urlstring);
		HttpClient httpclient = new DefaultHttpClient();

		// Prepare a request object
		HttpGet httpget = new HttpGet(urlstring.replace(' ', '+')); 

		// Both values are in milliseconds: 200000 allows 200 seconds to connect and 200 seconds of
		// silence on the socket.
		httpget.getParams().setIntParameter("http.connection.timeout", 200000);
		httpget.getParams().setIntParameter("http.socket.timeout", 200000);

		// Execute the request
		HttpResponse response;
		HttpEntity entity = null;
		try {
			// Execute the request
			response = httpclient.execute(httpget);
			// Get hold of the response entity
			entity = response.getEntity();

			if (entity != null) {

				// A simple JSON response reader
				InputStream instream = entity.getContent();
				responseString = convertStreamToString(instream);

				// Closing the input stream will trigger connection release
				instream.close();

			} else {
				responseString = "ERROR: entity is null!";
			}

		} catch (UnsupportedEncodingException e) {
			responseString = "ERROR: " + e.getMessage();
		} catch (ClientProtocolException e) {
			responseString = "ERROR: " + e.getMessage();
		} catch (IOException e) {
			responseString = "ERROR: " + e.getMessage();
		}
		httpclient.getConnectionManager().shutdown();
		Log.d(TAG, "message GET: " + responseString);
		return responseString;
	}

    /**
     * Получить строку с параметрами для посылки GET запросом
     * @param params параметры
     * @return строку с параметрами
     */
    private static String getStringWithParam(HashMap<String, String> params)
    {
		// Keys follow HashMap iteration order, which is unspecified, and every pair ends with "&",
		// so {lat=1.5} gives "?lat=1.5&". Values are percent-encoded, so "&", "#", "=" and "%"
		// in a city name stay in its value. A null or empty map yields "".
		String stringWithParam = "";
		if (params != null && !params.isEmpty()) {
			stringWithParam += "?";
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				stringWithParam += key + "=" + Uri.encode(params.get(key)) + "&";
			}
		}

		return stringWithParam;
	}

    /**
     * Установление соединения и выполнение запроса
     * @param requestName имя запроса
     * @param params параметры
     * @param ctx когнтекст приложения для проверки соединения с интернетом
     * @return 0, или -1 если есть ошибка
     */
	public static int doRequest(String requestName, HashMap<String, String> params, Context ctx)
	{
		// Returns -1 both when no network is seen and when the request fails; the reply text
		// itself is only logged.
		if (ServerAPI.isNetAvailable(ctx) == false) {
			return -1;
		}
		String resultstring = ServerAPI.sendGetRequest(SERVER_URL, params);
		Log.d(TAG, "resultstring = " + resultstring);
		if (resultstring.startsWith("ERROR")) {
			return -1;
		}

		return 0;
	}

    /**
     * Преобразование из потока в строку
     * @param is поток
     * @return строка
     */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n", so non-empty output always ends with a newline, and "\r\n"
				// endings come out as "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// On a read error the text read so far is dropped and an "ERROR" text returned, so
			// callers see the failure.
			Log.d(TAG, "IOException (convertStreamToString). ", e);
			return "ERROR: " + e.getMessage();
		} catch (Exception e) {
			Log.d(TAG, "Exception (convertStreamToString). ", e);
		} finally {
			try {
				// The caller's stream is closed here in every case, so the close in sendGetRequest
				// is a second close of the same stream.
				is.close();
			} catch (IOException e) {
				Log.d(TAG, "IOException (convertStreamToString, finally). ", e);
			}
		}
		return sb.toString();
	}

    /**
     * Проверяет есть ли соединение с интернетом
     * @param ctx контекст приложения
     * @return есть ли соединение с интернетом
     */
	public static Boolean isNetAvailable(Context ctx) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Only Wi-Fi and mobile are checked. A connection of any other type counts as
			// unavailable.
			if (wifiNetInfo.isConnected()) {
			} else if (mobNetInfo.isConnected()) {
			} else {
				Log.d(TAG, "Network is not available!");
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any exception here falls through to true, so the request is still tried. That
			// includes a null NetworkInfo on a device without that radio.
			Log.d(TAG, "e.message = " + e.getMessage());
		}
		return true;
	}

    /**
     * Получить список городов
     * @param errorstring переменная в которую будет записана строка ошибки
     * @return массив городов
     */
    public static ArrayList<String> getCities(String[] errorstring) {
		ArrayList<String> result = new ArrayList<String>();

		HashMap<String, String> params = new HashMap<String, String>();
		String resultstring = ServerAPI.sendGetRequest(SERVER_URL_GET_CITIES, params);
		// A transport failure is copied as is, keeping its "ERROR" prefix; JSON failures below get
		// the same prefix added.
		if (resultstring.startsWith("ERROR")) {
			errorstring[0] = resultstring;
		} else {
			try
			{
				JSONObject json = new JSONObject(resultstring);
				try {
					// A reply without sMsgTitle throws here and is reported as an error, so every
					// reply must carry that key, even on success.
					String msgTitle = json.getString(JSON_MSG_TITLE);
					if (msgTitle.equals("error")) {
						errorstring[0] = "ERROR: " + json.getString(JSON_MSG);
					}
				} catch (JSONException ex) {
                    errorstring[0] = "ERROR: " + ex.getMessage();
                }
				// Relies on errorstring[0] being null on entry. A value left over from an earlier
				// call skips parsing, and the list comes back empty.
				if (errorstring[0] == null) {
					try {
                        // If one element fails to parse, the list keeps the cities added before it
                        // and errorstring[0] is set as well.
                        JSONArray jArrayCities = json.getJSONArray(JSON_CITIES);
                        for (int i=0; i<jArrayCities.length(); i++) {
                            result.add(jArrayCities.getString(i));
                        }
                    } catch (JSONException ex) {
                        errorstring[0] = "ERROR: " + ex.getMessage();
                    }
				}
			} catch (JSONException ex) {
                errorstring[0] = "ERROR: " + ex.getMessage();
            }
		}
		return result;
	}

    /**
     * Получить список точек в рамках указанного города
     * @param sCityName имя города
     * @param errorstring переменная в которую будет записана строка ошибки
     * @return массив точек
     */
    public static ArrayList<Point> getPoints(String sCityName, String[] errorstring) {
		ArrayList<Point> result = new ArrayList<Point>();

		HashMap<String, String> params = new HashMap<String, String>();
        params.put(PARAM_CITY_NAME, sCityName);

		String resultstring = ServerAPI.sendGetRequest(SERVER_URL_GET_POINTS, params);
		if (resultstring.startsWith("ERROR")) {
			errorstring[0] = resultstring;
		} else {
			try {
				JSONObject json = new JSONObject(resultstring);
				try {
					String msgTitle = json.getString(JSON_MSG_TITLE);
					if (msgTitle.equals("error")) {
                        errorstring[0] = "ERROR: " + json.getString(JSON_MSG);
                    }
				} catch (JSONException ex) {
                    errorstring[0] = "ERROR: " + ex.getMessage();
                }
				if (errorstring[0] == null) {
					try {
                        JSONArray jsonPoints = json.getJSONArray(JSON_POINTS);
                        for (int i=0; i<jsonPoints.length(); i++) {
                            // Each point is a positional array of latitude, longitude, address,
                            // then ps. A shorter array or another order fails at that element, and
                            // the points already added stay in the result.
                            JSONArray jsonPoint = jsonPoints.getJSONArray(i);
                            Point point = new Point();
                            point.lat = jsonPoint.getDouble(0);
                            point.lon = jsonPoint.getDouble(1);
                            point.address = jsonPoint.getString(2);
                            point.ps = jsonPoint.getString(3);
                            result.add(point);
                        }
                    } catch (JSONException ex) {
                        errorstring[0] = "ERROR: " + ex.getMessage();
                    }
				}
			} catch (JSONException ex) {
                errorstring[0] = "ERROR: " + ex.getMessage();
            }
		}
		return result;
	}

    /**
     * Получить список точек в окрестности указанного местоположения
     * @param loc точка местоположения
     * @param errorstring переменная в которую будет записана строка ошибки
     * @return массив точек
     */
	public static ArrayList<Point> getNearPoints(Location loc, String[] errorstring) {
		ArrayList<Point> result = new ArrayList<Point>();

        HashMap<String, String> params = new HashMap<String, String>();
        // Coordinates are sent as Double.toString text, so very small values go out in exponent
        // form, e.g. 0.0001 becomes "1.0E-4".
        params.put(PARAM_LAT, "" + loc.getLatitude());
        params.put(PARAM_LON, "" + loc.getLongitude());
        String resultstring = ServerAPI.sendGetRequest(SERVER_URL_GET_NEAR_POINTS, params);
        if (resultstring.startsWith("ERROR")) {
            errorstring[0] = resultstring;
        } else {
            try {
                JSONObject json = new JSONObject(resultstring);
                try {
                    String msgTitle = json.getString(JSON_MSG_TITLE);
                    if (msgTitle.equals("error")) {
                        errorstring[0] = "ERROR: " + json.getString(JSON_MSG);
                    }
                } catch (JSONException ex) {
                    errorstring[0] = "ERROR: " + ex.getMessage();
                }
                if (errorstring[0] == null) {
                    try {
                        JSONArray jsonPoints = json.getJSONArray(JSON_POINTS);
                        for (int i=0; i<jsonPoints.length(); i++) {
                            JSONArray jsonPoint = jsonPoints.getJSONArray(i);
                            Point point = new Point();
                            point.lat = jsonPoint.getDouble(0);
                            point.lon = jsonPoint.getDouble(1);
                            point.address = jsonPoint.getString(2);
                            point.ps = jsonPoint.getString(3);
                            result.add(point);
                        }
                    } catch (JSONException ex) {
                        errorstring[0] = "ERROR: " + ex.getMessage();
                    }
                }
            } catch (JSONException ex) {
                errorstring[0] = "ERROR: " + ex.getMessage();
            }
        }
        return result;
	}
}
