/*
 * Bridges a keyless Bluetooth vehicle client to React Native. JavaScript first calls
 * initSelraLinModule to create the client, then connectBLE with a token, then lock, unlock or
 * checkOut, which run operation sets on the client with the stored token. Results arrive later
 * through the delegate callbacks. Status changes and command results reach JavaScript as "bleInfo"
 * events carrying a commandName and an errors string. The command field remembers the last
 * request, so the success callback can report which command finished.
 */
package com.priledor.selralin;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selralin.keyless.AndroidLogger;
import com.selralin.keyless.KeylessClient;
import com.selralin.keyless.KeylessClientDelegate;
import com.selralin.keyless.Operation;
import com.selralin.keyless.statusdataerror.StatusDataError;
import com.selralin.keyless.statusdataerror.StatusDataErrorItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelraLinModule extends ReactContextBaseJavaModule
        implements KeylessClientDelegate {

  static final String TAG = "SelraLinModule";
  private KeylessClient keylessClient;
  /**
   * Token from the latest connect attempt; every execute call reuses it.
   */
  private String keylessToken;
  /**
   * Name of the last issued command; onClientOperationsSucceed appends "Success" to it, so "lock"
   * becomes "lockSuccess".
   */
  private String command;

  public SelraLinModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * For a StatusDataError, builds a JSON array with one object per item, storing code and value as
   * strings. A null error yields "[]", and a JSON failure leaves the result at "[]".
   */
  private String parseErrors(com.selralin.keyless.Error error) {
      String parsedErrors = "[]";
      if(error instanceof StatusDataError) {
          StatusDataError statusDataError = (StatusDataError) error;
          List<StatusDataErrorItem> errorList = statusDataError.getErrorList();
          try {
              List<JSONObject> parsedErrorList = new ArrayList<>();
              for(StatusDataErrorItem item : errorList) {
                  JSONObject parsedItem = new JSONObject();
                  parsedItem.put("code", String.valueOf(item.getCode()));
                  parsedItem.put("value", String.valueOf(item.getValue()));
                  parsedErrorList.add(parsedItem);
              }
              parsedErrors = parsedErrorList.toString();
          } catch (JSONException e) {
              Log.d(TAG, "Failed to parse Selralin errors. Caught: " + e);
          }
      }
      // Fall back to the stack trace when no status data items are available
      if(parsedErrors.equals("[]") && error != null)
          parsedErrors = Log.getStackTraceString(error);
      return parsedErrors;
  }

  /**
   * Every event shares the "bleInfo" channel, and JavaScript tells events apart by commandName.
   */
  private void sendEventsToJs(String event, com.selralin.keyless.Error error)
  {
    WritableMap params = Arguments.createMap();
    params.putString("commandName", event);
    params.putString("errors", parseErrors(error));
    getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("bleInfo", params);
  }

  @ReactMethod
  public void initSelraLinModule() {
    ReactApplicationContext context = getReactApplicationContext();
    // The null check makes repeated init calls keep one client and one delegate registration.
    if(keylessClient==null) {
      keylessClient = new KeylessClient(context, new AndroidLogger());
      keylessClient.setDelegate(this);
    }
  }

  @ReactMethod
  public void connectBLE(String keylessToken) {
    try {
      // A live link opened with a different token is dropped so the client reconnects with the new
      // token. With the same token, the existing link is kept and reported as connected.
      if(this.keylessClient.isConnected() && !keylessToken.equals(this.keylessToken))
        this.keylessClient.disconnect();
      if(this.keylessClient.isConnected())
        sendEventsToJs("connected", null);
      else {
          // "scanning" is sent at once, and "connected" follows later from onClientConnect. The
          // token is stored before connect so that later commands use it.
          sendEventsToJs("scanning", null);
          this.keylessToken = keylessToken;
          this.keylessClient.connect(keylessToken);
      }
    } catch (Exception e) {
      // Any exception is reported as a plain disconnect, with no error details.
      sendEventsToJs("disconnected", null);
    }
  }

  @Override
  public void onClientConnect(KeylessClient client) {
    sendEventsToJs("connected", null);
  }

  @ReactMethod
  public void isConnected(Callback cb) {
    // This assumes initSelraLinModule has already run; otherwise keylessClient is null here.
    cb.invoke(null, keylessClient.isConnected());
  }

  @ReactMethod
  public void disconnect() {
    // Set so that a later success callback would read "disconnectSuccess". The "disconnected"
    // event is sent right away and does not wait for the client.
    this.command = "disconnect";
    keylessClient.disconnect();
    sendEventsToJs("disconnected", null);
  }

  @ReactMethod
  public void checkOut() {
    if(this.keylessClient.isConnected()) {
      this.command = "checkOut";
      try {
        Set<Operation> operations = new HashSet<>(Arrays.asList(Operation.CHECK_OUT));
        keylessClient.execute(operations, this.keylessToken);
      } catch(com.selralin.keyless.Error error) {
        sendEventsToJs("commandFailed", error);
      }
    } else
      sendEventsToJs("disconnected", null);
  }

  @ReactMethod
  public void lock() {
    if(this.keylessClient.isConnected()) {
      this.command = "lock";
      try {
        // Check-in, lock and ignition inhibit run together in one execute call.
        Set<Operation> operations = new HashSet<>(Arrays.asList(Operation.CHECK_IN,
                Operation.LOCK, Operation.IGNITION_INHIBIT));
        keylessClient.execute(operations, this.keylessToken);
      } catch(com.selralin.keyless.Error error) {
        sendEventsToJs("commandFailed", error);
      }
    } else
      sendEventsToJs("disconnected", null);
  }

  @ReactMethod
  public void unlock(Boolean is2Step) {
    if(this.keylessClient.isConnected()) {
      this.command = "unlock";
      // The flag picks between one combined execute call and two calls separated by a pause.
      if(is2Step) handleTwoStepUnlock();
      else handleSingleStepUnlock();
    } else
      sendEventsToJs("disconnected", null);
  }

  private void handleSingleStepUnlock() {
    try {
      // Check-in, full unlock and ignition enable are sent as one set.
      Set<Operation> operations = new HashSet<>(Arrays.asList(Operation.CHECK_IN,
              Operation.UNLOCK_ALL, Operation.IGNITION_ENABLE));
      this.keylessClient.execute(operations, this.keylessToken);
    } catch(com.selralin.keyless.Error error) {
      sendEventsToJs("commandFailed", error);
    }
  }

  /**
   * If the first execute call throws, the method returns early and the door unlock is never sent.
   */
  private void handleTwoStepUnlock() {
    try {
      Set<Operation> operations = new HashSet<>(Arrays.asList(Operation.CHECK_IN,
              Operation.IGNITION_ENABLE));
      this.keylessClient.execute(operations, this.keylessToken);
    } catch(com.selralin.keyless.Error error) {
      sendEventsToJs("commandFailed", error);
      return;
    }
    // Wait between check-in/ignition and the door unlock
    try {
      // This blocks the calling bridge thread for one second.
      Thread.sleep(1000L);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers can still see it; the unlock step still runs
      // afterwards.
      Thread.currentThread().interrupt();
    }
    try {
      Set<Operation> operations = new HashSet<>(Arrays.asList(Operation.UNLOCK_ALL));
      this.keylessClient.execute(operations, this.keylessToken);
    } catch(com.selralin.keyless.Error error) {
      sendEventsToJs("commandFailed", error);
    }
  }

  @Override
  public void onClientOperationsSucceed() {
    // The event name depends on the command set by the most recent request.
    sendEventsToJs(this.command + "Success", null);
  }

  @Override
  public void onClientOperationsFailed(Set<? extends Operation> operations,
                                       com.selralin.keyless.Error error) {
    // Only the error is forwarded; the set of failed operations is not passed to JavaScript.
    sendEventsToJs("commandFailed", error);
  }

  @Override
  public void onClientDisconnectedUnexpectedly(KeylessClient client,
                                               com.selralin.keyless.Error error)
  {
    // Unlike the other disconnect paths, this one forwards the error, so JavaScript receives its
    // parsed details.
    sendEventsToJs("disconnected", error);
  }

  @Override
  public String getName() {
    // JavaScript looks up the module under this name.
    return "SelraLinAndroid";
  }
}
