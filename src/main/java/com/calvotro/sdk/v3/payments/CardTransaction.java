/*
 * Holds the card details of a payment or credit in one JSON object kept by a GenericClient; every
 * getter reads from it and every setter writes to it under a fixed key. Enum fields go through
 * extractEnum with their enum class, plain values through extractOther, and the nested vaulted
 * card through extractRecord with VaultedCard's JSON factory. The extra field is stored as a JSON
 * object and turned into a fresh string map on each read. Instances come from JSON directly, from
 * JSON_CREATOR, or from a parcel via CREATOR, which rebuilds the JSON and then restores two
 * bundles on the same client.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The card side of a payment or credit: card type, last four digits, auth code and extras.
 */
public class CardTransaction extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The single store for all fields; the JSON constructor and the parcel creator both fill this
   * same client, and getGenericClient hands it to the superclass.
   */
  private GenericClient<CardTransaction> genClient = new GenericClient<CardTransaction>(this);

  public CardTransaction() {
    super();
  }

  /**
   * Calls the no-arg constructor first so the client exists, then gives it the object as its
   * backing JSON.
   */
  public CardTransaction(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public CardType getCardType() {
    return genClient.extractEnum("cardType", CardType.class);
  }

  public CardEntryType getEntryType() {
    return genClient.extractEnum("entryType", CardEntryType.class);
  }

  public String getLast4() {
    return genClient.extractOther("last4", String.class);
  }

  public CardTransactionType getType() {
    return genClient.extractEnum("type", CardTransactionType.class);
  }

  public String getAuthCode() {
    return genClient.extractOther("authCode", String.class);
  }

  public String getReferenceId() {
    return genClient.extractOther("referenceId", String.class);
  }

  public String getTransactionNo() {
    return genClient.extractOther("transactionNo", String.class);
  }

  public CardTransactionState getState() {
    return genClient.extractEnum("state", CardTransactionState.class);
  }

  /**
   * Each call builds a new map through extractMap, so edits to the returned map do not reach the
   * stored JSON; call setExtra to write them back.
   */
  public Map<String, String> getExtra() {
    return extractMap("extra");
  }

  public AVSResult getAvsResult() {
    return genClient.extractEnum("avsResult", AVSResult.class);
  }

  public String getCardholderName() {
    return genClient.extractOther("cardholderName", String.class);
  }

  public String getToken() {
    return genClient.extractOther("token", String.class);
  }

  public VaultedCard getVaultedCard() {
    return genClient.extractRecord("vaultedCard", VaultedCard.JSON_CREATOR);
  }

  /**
   * Asks genClient whether the extra key holds a non-null value, without building the map.
   */
  public boolean isNotNullExtra() {
    return genClient.isNotNull("extra");
  }

  public CardTransaction setCardType(CardType cardType) {
    return genClient.setOther(cardType, "cardType");
  }

  public CardTransaction setEntryType(CardEntryType entryType) {
    return genClient.setOther(entryType, "entryType");
  }

  public CardTransaction setLast4(String last4) {
    return genClient.setOther(last4, "last4");
  }

  public CardTransaction setType(CardTransactionType type) {
    return genClient.setOther(type, "type");
  }

  public CardTransaction setAuthCode(String authCode) {
    return genClient.setOther(authCode, "authCode");
  }

  public CardTransaction setReferenceId(String referenceId) {
    return genClient.setOther(referenceId, "referenceId");
  }

  public CardTransaction setTransactionNo(String transactionNo) {
    return genClient.setOther(transactionNo, "transactionNo");
  }

  public CardTransaction setState(CardTransactionState state) {
    return genClient.setOther(state, "state");
  }

  /**
   * Copies the map into a new JSONObject before storing it; a null map is passed through as null,
   * not as an empty object.
   */
  public CardTransaction setExtra(Map<String, String> extra) {
    return genClient.setOther(extra == null ? null : new JSONObject(extra), "extra");
  }

  public CardTransaction setAvsResult(AVSResult avsResult) {
    return genClient.setOther(avsResult, "avsResult");
  }

  public CardTransaction setCardholderName(String cardholderName) {
    return genClient.setOther(cardholderName, "cardholderName");
  }

  public CardTransaction setToken(String token) {
    return genClient.setOther(token, "token");
  }

  public CardTransaction setVaultedCard(VaultedCard vaultedCard) {
    return genClient.setRecord(vaultedCard, "vaultedCard");
  }

  /** Reads a JSON object of strings as a map, or null. */
  private Map<String, String> extractMap(String key) {
    // When the key yields no JSON object this returns null, so callers can tell an absent extra
    // from an empty one.
    JSONObject obj = genClient.extractOther(key, JSONObject.class);
    if (obj == null) {
      return null;
    }
    Map<String, String> map = new HashMap<String, String>();
    for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
      String k = it.next();
      // A JSON null value becomes a null entry and any other value becomes text through optString,
      // so {"a":"x","b":null,"c":5} reads as a=x, b=null, c="5"; key order is not kept, since the
      // result is a HashMap.
      map.put(k, obj.isNull(k) ? null : obj.optString(k));
    }
    return map;
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * No field is checked; validate returns without doing anything.
   */
  @Override
  public void validate() {
  }

  /**
   * A Parcel is read in sequence: first the wrapped JSON object, then a bundle read with the
   * creator's class loader, then the change-log bundle, so these three reads must stay in this
   * order.
   */
  public static final Parcelable.Creator<CardTransaction> CREATOR = new Parcelable.Creator<CardTransaction>() {
    @Override
    public CardTransaction createFromParcel(Parcel in) {
      CardTransaction instance = new CardTransaction(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public CardTransaction[] newArray(int size) {
      return new CardTransaction[size];
    }
  };

  /**
   * The factory Payment and Credit pass to extractRecord to build their nested card transaction.
   */
  public static final JSONifiable.Creator<CardTransaction> JSON_CREATOR = new JSONifiable.Creator<CardTransaction>() {
    @Override
    public CardTransaction create(JSONObject jsonObject) {
      return new CardTransaction(jsonObject);
    }
  };
}
