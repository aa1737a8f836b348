/*
 * Runs a background sync between the local database and the server. When online it first pushes
 * the stored account, then its pending account logs and matches, then pulls challenge-coin
 * results. Only on Wi-Fi does it also pull pack and item changes newer than a stored modification
 * marker. Every request goes through Network.get with a JSONArray of parameters: "on" picks the
 * server operation and "uc" carries the user code from the "tocoopcelebrity" preferences. Each
 * step catches its own exceptions and answers "1" or "0".
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sync extends AsyncTask<String,String,String>
{
  private Context context;

  public Sync(Context context)
  {
    this.context=context;
  }

  /**
   * The steps run in a fixed order, with the upload before the coin pull. The pack and item pulls
   * need Wi-Fi as well as a connection. The steps' "1"/"0" results are not inspected, so the task
   * returns "1" whenever no exception escapes, and the parameters are unused.
   */
  protected String doInBackground(String... parameter)
  {
    try
    {
      if(Network.isOnline(this.context))
      {
        Sync.update(this.context);
        Sync.editChallengeCoin(this.context);
        if(Network.isOnlineAndWifi(this.context))
        {
          Sync.editPacks(this.context);
          Sync.editItems(this.context);
        }
      }
      return "1";
    }
    catch(Exception e)
    {
      return "0";
    }
  }

  // Uploads the account, then its pending logs and matches; any failing step returns "0"
  public static String update(Context context)
  {
    try
    {
      if(!Network.isOnline(context)) return "0";

      String userCode=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
      // One timestamp, in epoch milliseconds, is taken before any request and passed as the same
      // string to both listAccountLogs and listMatches.
      Date date=new Date();
      JSONObject accountJSONObject=new DBHelper(context).getUser(userCode);
      // Without a local account record carrying "uc", nothing is sent and the method falls through
      // to "0".
      if(accountJSONObject!=null && accountJSONObject.has("uc"))
      {
        JSONArray jsonArray=new JSONArray();
        jsonArray.put(jsonArray.length(),Network.addParameter("on","1"));
        jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
        jsonArray.put(jsonArray.length(),Network.addParameter("da",accountJSONObject.toString()));
        // Operation "1" sends the whole account record as a JSON string in "da". The trim lets a
        // reply such as "1" followed by a newline still match.
        String result=Network.get(context,"http://203.0.113.10/android08/update.jsp",jsonArray);
        result=result.trim();
        if(result.equals("1"))
        {
          // The upload must be acknowledged with "1", and deleteAccountLogs must also answer "1",
          // before any logs are listed; if either fails the method ends in the final "0".
          result=new DBHelper(context).deleteAccountLogs();
          if(result.equals("1"))
          {
            jsonArray=new DBHelper(context).listAccountLogs(userCode,Long.toString(date.getTime()));
            // A null list is treated as failure, while an empty list skips the log upload and goes
            // on to the matches.
            if(jsonArray!=null)
            {
              if(jsonArray.length()>0)
              {
                JSONArray parameters=new JSONArray();
                parameters.put(parameters.length(),Network.addParameter("on","2"));
                parameters.put(parameters.length(),Network.addParameter("uc",userCode));
                parameters.put(parameters.length(),Network.addParameter("da",jsonArray.toString()));
                result=Network.get(context,"http://203.0.113.10/android08/update.jsp",parameters);
                result=result.trim();
                // The server signals failure with "0". Any other reply is parsed as a JSON array
                // and handed to syncAccountLogs, so a reply that is not JSON throws and the outer
                // catch returns "0".
                if(!result.equals("0"))
                {
                  result=new DBHelper(context).syncAccountLogs(new JSONArray(result));
                  if(result.equals("0"))
                  {
                    return "0";
                  }
                }
                else return "0";
              }
            }
            else return "0";
            // Matches are only listed after checkMatches answers "1". Operation "3" then uploads
            // them, and the server's array reply is passed to deleteMatches, which must answer
            // "1".
            result=new DBHelper(context).checkMatches(userCode);
            if(result.equals("1"))
            {
              jsonArray=new DBHelper(context).listMatches(userCode,Long.toString(date.getTime()));
              if(jsonArray!=null)
              {
                if(jsonArray.length()>0)
                {
                  JSONArray parameters=new JSONArray();
                  parameters.put(parameters.length(),Network.addParameter("on","3"));
                  parameters.put(parameters.length(),Network.addParameter("uc",userCode));
                  parameters.put(parameters.length(),Network.addParameter("da",jsonArray.toString()));
                  result=Network.get(context,"http://203.0.113.10/android08/update.jsp",parameters);
                  result=result.trim();
                  if(!result.equals("0"))
                  {
                    result=new DBHelper(context).deleteMatches(userCode,new JSONArray(result));
                    if(!result.equals("1"))
                    {
                      return "0";
                    }
                  }
                  else return "0";
                }
              }
              else return "0";
            }
            else return "0";
            // The result of editOnline is assigned but not checked, so reaching this point always
            // yields "1".
            result=new DBHelper(context).editOnline(userCode,"0");
            return "1";
          }
        }
      }
    }
    catch(Exception e)
    {}
    return "0";
  }

  /**
   * Operation "4" fetches challenge-coin events, and each one goes to the DBHelper add method that
   * matches its "ty" value; other types are skipped. An empty or "0" reply counts as success with
   * nothing to apply. An entry without "ty" throws and returns "0", and the entries before it stay
   * applied.
   */
  private static String editChallengeCoin(Context context)
  {
    try
    {
      String userCode=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
      JSONArray jsonArray=new JSONArray();
      jsonArray.put(jsonArray.length(),Network.addParameter("on","4"));
      jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
      String result=Network.get(context,"http://203.0.113.10/android08/update.jsp",jsonArray);
      result=result.trim();
      if(!Util.isNull(result) && !result.equals("0"))
      {
        jsonArray=new JSONArray(result);
        for(int i=0;i<jsonArray.length();i++)
        {
          JSONObject jsonObject=jsonArray.getJSONObject(i);
          if(jsonObject.getString("ty").equals(DBHelper.accountLogTypeWinChallengeCoin))
          {
            new DBHelper(context).addWinChallengeCoin(userCode,jsonObject);
          }
          else if(jsonObject.getString("ty").equals(DBHelper.accountLogTypeRejectChallengeCoin))
          {
            new DBHelper(context).addRejectChallengeCoin(userCode,jsonObject);
          }
          else if(jsonObject.getString("ty").equals(DBHelper.accountLogTypeBurntChallengeCoin))
          {
            new DBHelper(context).addBurntChallengeCoin(userCode,jsonObject);
          }
        }
      }
      return "1";
    }
    catch(Exception e)
    {
      return "0";
    }
  }

  /**
   * Without a stored "pa_mo" marker no request is made and "0" is returned. Otherwise operation
   * "10" sends the marker, and DBHelper.editPacks applies the reply and returns a new marker. That
   * marker is saved with commit so the next sync asks from there, while a "0" leaves the old
   * marker in place.
   */
  private static String editPacks(Context context)
  {
    try
    {
      String modified,result;
      JSONArray jsonArray;
      String userCode=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
      String mo=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("pa_mo",null);
      if(!Util.isNull(mo))
      {
        jsonArray=new JSONArray();
        jsonArray.put(jsonArray.length(),Network.addParameter("on","10"));
        jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
        jsonArray.put(jsonArray.length(),Network.addParameter("mo",mo));
        result=Network.get(context,"http://203.0.113.10/android08/pack.jsp",jsonArray);
        result=result.trim();
        if(!Util.isNull(result) && !result.equals("0"))
        {
          Util.setRandom();
          modified=new DBHelper(context).editPacks(context,new JSONArray(result));
          if(!modified.equals("0")) context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).edit().putString("pa_mo",modified).commit();
        }
      }
      else return "0";
      return "1";
    }
    catch(Exception e)
    {
      return "0";
    }
  }

  /**
   * Works like editPacks, but with the "it_mo" marker and operation "11" on the same endpoint,
   * applying the reply through DBHelper.editItems.
   */
  private static String editItems(Context context)
  {
    try
    {
      String modified,result;
      JSONArray jsonArray;
      String userCode=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
      String mo=context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("it_mo",null);
      if(!Util.isNull(mo))
      {
        jsonArray=new JSONArray();
        jsonArray.put(jsonArray.length(),Network.addParameter("on","11"));
        jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
        jsonArray.put(jsonArray.length(),Network.addParameter("mo",mo));
        result=Network.get(context,"http://203.0.113.10/android08/pack.jsp",jsonArray);
        result=result.trim();
        if(!Util.isNull(result) && !result.equals("0"))
        {
          Util.setRandom();
          modified=new DBHelper(context).editItems(context,new JSONArray(result));
          if(!modified.equals("0")) context.getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).edit().putString("it_mo",modified).commit();
        }
      }
      else return "0";
      return "1";
    }
    catch(Exception e)
    {
      return "0";
    }
  }
}
