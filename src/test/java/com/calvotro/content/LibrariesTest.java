package com.calvotro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import com.calvotro.CallOnlyProvider;
import com.calvotro.common.BackoffInterval;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.message.AddLineItemRequest;
import com.calvotro.common.message.PrintJobMessage;
import com.calvotro.common.message.PushMessage;
import com.calvotro.common.message.SetOrderTotalRequest;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.config.CloverConfig;
import com.calvotro.content.sync.Mutation;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.content.sync.SyncTable;
import com.calvotro.content.sync.SyncTask;
import com.calvotro.core.Condition;
import com.calvotro.core.Filter;
import com.calvotro.core.PriceType;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.http.DeviceClient;
import com.calvotro.provider.InventoryContract;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.resellers.BrandAssetsSyncClient;
import com.calvotro.sdk.resellers.BroadcastMessagesSyncClient;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.settings.CloverSettings;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The smaller libraries, each through a short example against a local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

  // ---- device TLS

  private static KeyPair rsa() throws Exception {
    // A fresh 2048-bit RSA pair on every call, so the CA, server and device each get their own
    // keys.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  @SuppressWarnings("deprecation")
  private static X509Certificate certificate(String cn, KeyPair subject, X509Certificate issuer, KeyPair issuerKeys) throws Exception {
    // Passing a null issuer makes the certificate self-signed: the issuer name repeats its own CN,
    // and a critical CA basic constraint is added so it can sign the other two.
    org.bouncycastle.x509.X509V3CertificateGenerator g = new org.bouncycastle.x509.X509V3CertificateGenerator();
    // Uses nanoTime so that certificates made one after another in the same run get differing
    // serial numbers.
    g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
    g.setSubjectDN(new X500Principal("CN=" + cn));
    g.setIssuerDN(issuer != null ? issuer.getSubjectX500Principal() : new X500Principal("CN=" + cn));
    // Valid from one minute before now until one hour after.
    g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    g.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
    g.setPublicKey(subject.getPublic());
    g.setSignatureAlgorithm("SHA256withRSA");
    if (issuer == null) {
      g.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true,
          new org.bouncycastle.asn1.x509.BasicConstraints(true));
    }
    // Signed with the issuer's private key through the "BC" provider, which must be registered.
    // The PKCS12 key stores below use the same provider.
    return g.generate(issuerKeys.getPrivate(), "BC");
  }

  /**
   * Adds one name/value row to the given settings provider, the way DeviceClient later reads its
   * key store and CA.
   */
  private static void setting(Context context, Uri uri, String name, String value) {
    ContentValues row = new ContentValues();
    row.put(CloverSettings.NAME, name);
    row.put(CloverSettings.VALUE, value);
    context.getContentResolver().insert(uri, row);
  }

  @Test
  public void deviceClientTalksTlsWithTheDeviceKeyToALoopbackServer() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);
    // These values come from the engine database set up by install, not from the key store made
    // below.
    assertTrue(DeviceClient.isDeviceRegistered(app));
    assertEquals(EngineDatabase.DEVICE_ID, DeviceClient.getDeviceId(app));
    assertEquals(EngineDatabase.MERCHANT_ID, DeviceClient.getMerchantId(app));

    // with no device key anywhere the factory still builds, on an empty key store
    assertNotNull(DeviceClient.newSocketFactory(app, null));

    // a CA, the server's certificate and the device's key and certificate, all signed by it
    KeyPair caKeys = rsa();
    X509Certificate ca = certificate("Device CA", caKeys, null, caKeys);
    KeyPair serverKeys = rsa();
    X509Certificate serverCert = certificate("localhost", serverKeys, ca, caKeys);
    KeyPair deviceKeys = rsa();
    X509Certificate deviceCert = certificate(EngineDatabase.DEVICE_ID, deviceKeys, ca, caKeys);
    // The device key store is saved with the device id as its password, since the client has to
    // open it with that id. The chain lists the device certificate first and then the CA.
    KeyStore device = KeyStore.getInstance("PKCS12", "BC");
    device.load(null, null);
    device.setKeyEntry("device", deviceKeys.getPrivate(), null, new Certificate[] {deviceCert, ca});
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    device.store(p12, EngineDatabase.DEVICE_ID.toCharArray());
    // Both are stored as Base64 without line breaks: the key store under device_pkcs12_data in
    // merchant settings, and the CA under ca_server in the config provider.
    setting(app, CloverSettings.Merchant.CONTENT_URI, "device_pkcs12_data", Base64.encodeToString(p12.toByteArray(), Base64.NO_WRAP));
    setting(app, CloverConfig.CONTENT_URI, "ca_server", Base64.encodeToString(ca.getEncoded(), Base64.NO_WRAP));

    // the server: TLS 1.2, needs a client certificate from the same CA
    KeyStore serverStore = KeyStore.getInstance("PKCS12", "BC");
    serverStore.load(null, null);
    serverStore.setKeyEntry("server", serverKeys.getPrivate(), "pw".toCharArray(), new Certificate[] {serverCert, ca});
    serverStore.setCertificateEntry("ca", ca);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(serverStore, "pw".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(serverStore);
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Port 0 lets the system pick a free port, and the server is bound to loopback only.
    final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
        .createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    // Without a client certificate signed by the CA the handshake fails. The thread then records
    // the exception text, and the final assertion catches it.
    server.setNeedClientAuth(true);
    final List<String> clientNames = Collections.synchronizedList(new ArrayList<String>());
    // Accepts exactly two connections, one for each socket made below. For each it records the
    // peer's subject name, or the error, and writes one line.
    Thread serving = new Thread(() -> {
      for (int i = 0; i < 2; i++) {
        try (SSLSocket s = (SSLSocket) server.accept()) {
          s.startHandshake();
          clientNames.add(((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
          OutputStream out = s.getOutputStream();
          out.write("hello device\n".getBytes("UTF-8"));
          out.flush();
        } catch (Exception e) {
          clientNames.add(e.toString());
        }
      }
    });
    serving.start();

    // The trust store is built from the ca_server value in config, so the client trusts the server
    // certificate that the CA signed.
    KeyStore trust = DeviceClient.getServerTrustStore(CloverConfig.instance(app));
    assertNotNull(trust);
    org.apache.http.conn.ssl.SSLSocketFactory factory = DeviceClient.getSocketFactory(app, trust);
    assertNotNull(factory);
    // the connection parameters: 5 s timeouts, defaults otherwise
    HttpParams params = (HttpParams) java.lang.reflect.Proxy.newProxyInstance(HttpParams.class.getClassLoader(),
        new Class<?>[] {HttpParams.class}, (proxy, method, args) ->
            method.getName().equals("getIntParameter") ? Integer.valueOf(5000) : args != null && args.length == 2 ? args[1] : null);
    // The HttpParams proxy above answers every getIntParameter with 5000. Any other two-argument
    // getter returns its default argument, and everything else returns null.
    Socket socket = factory.connectSocket(factory.createSocket(), "localhost", server.getLocalPort(), null, 0, params);
    // the same over an already open (e.g. proxy-tunnelled) connection
    Socket layered = factory.createSocket(new Socket(java.net.InetAddress.getLoopbackAddress(), server.getLocalPort()),
        "localhost", server.getLocalPort(), true);
    // Each socket must read the server's line, which shows that both handshakes completed with the
    // device key.
    try {
      for (Socket s : Arrays.asList(socket, layered)) {
        assertTrue(s instanceof SSLSocket);
        assertEquals("hello device", new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
      }
      assertTrue(factory.isSecure(socket));
      // Shows that TLS 1.2 was the protocol negotiated on this connection.
      assertEquals("TLSv1.2", ((SSLSocket) socket).getSession().getProtocol());
    } finally {
      socket.close();
      layered.close();
      // Waits up to 5 seconds for the server thread to finish both accepts, so clientNames is
      // complete before it is checked.
      serving.join(5000);
      server.close();
    }
    // Both connections presented the device certificate. getName gives the RFC 2253 form, hence
    // "CN=" followed by the device id.
    assertEquals(List.of("CN=" + EngineDatabase.DEVICE_ID, "CN=" + EngineDatabase.DEVICE_ID), clientNames);
  }

  // ---- content sync

  /** The server side of a sync: keeps rows by uuid, answers queries, refuses a blocked uuid. */
  private static class Server implements SyncApi {
    /**
     * rows maps uuid to JSON content, and deleted holds the JSON that deletion queries return.
     * calls logs every upload and query in order, and refused names the one uuid whose create
     * throws.
     */
    final Map<String, String> rows = new HashMap<>();
    final List<String> deleted = new ArrayList<>();
    final List<String> calls = new ArrayList<>();
    String refused;

    @Override
    public void create(String view, String uuid, String content) {
      calls.add("create " + uuid);
      // The call is logged before the throw, so a refused create still shows up in calls.
      if (uuid.equals(refused)) {
        throw new IllegalStateException("refused");
      }
      rows.put(uuid, content);
    }

    @Override
    public void update(String view, String uuid, String content) {
      calls.add("update " + uuid);
      rows.put(uuid, content);
    }

    @Override
    public void delete(String view, String uuid, String oldContent) {
      calls.add("delete " + uuid);
      rows.remove(uuid);
    }

    @Override
    public String read(String view, String uuid) {
      return rows.get(uuid);
    }

    @Override
    public String token(String view, Map<String, List<String>> query) {
      // Always "T2", which matches the QPARAM_LATEST that query returns.
      return "T2";
    }

    @Override
    public QueryResult query(String view, Map<String, List<String>> query) {
      // The query values are lists, so the log reads like "changed [T1][T2]", with the since token
      // followed by the before token.
      calls.add((query.containsKey(SyncTask.QPARAM_DELETED) ? "deleted " : "changed ")
          + query.get(SyncTask.QPARAM_SINCE) + query.get(SyncTask.QPARAM_BEFORE));
      // Sorted, so that the order of the downloaded rows does not depend on the HashMap.
      List<String> content = new ArrayList<>(query.containsKey(SyncTask.QPARAM_DELETED) ? deleted : rows.values());
      Collections.sort(content);
      return new QueryResult(content, Collections.singletonMap(SyncTask.QPARAM_LATEST, "T2"));
    }
  }

  /**
   * Queues a PENDING insert-style mutation for the "notes" view, stamped with the current time, as
   * a local edit would.
   */
  private static void mutation(SQLiteDatabase db, Mutation.Type type, String uuid, String content) {
    ContentValues v = new ContentValues();
    v.put(Mutation.DATE_TIME, Mutation.formatDateTime(new Date()));
    v.put(Mutation.STATE, Mutation.State.PENDING.name());
    v.put(Mutation.TYPE, type.name());
    v.put(Mutation.VIEW_NAME, "notes");
    v.put(Mutation.ITEM_UUID, uuid);
    v.put(Mutation.NEW_CONTENT, content);
    db.insert(Mutation.TABLE, null, v);
  }

  /**
   * Reads the first column of every row as a string.
   */
  private static List<String> column(SQLiteDatabase db, String sql) {
    List<String> out = new ArrayList<>();
    try (Cursor c = db.rawQuery(sql, null)) {
      while (c.moveToNext()) {
        out.add(c.getString(0));
      }
    }
    return out;
  }

  @Test
  public void syncTaskUploadsChangesThenDownloadsTheServerRows() throws Exception {
    // A null path gives an in-memory database, so each run starts empty.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    SyncTable notes = new SyncTable("notes", Uri.parse("content://com.calvotro.test.notes/notes"),
        "CREATE TABLE notes (id TEXT PRIMARY KEY, text TEXT, pinned INTEGER)");
    Schema schema = new Schema(Mutation.VIEW, notes);
    schema.create(db);
    Server server = new Server();
    // pinned arrives as true and lands as 1. The extra field has no column and does not appear in
    // the final rows.
    server.rows.put("N0", "{\"id\":\"N0\",\"text\":\"from the server\",\"pinned\":true,\"extra\":1}");
    server.refused = "N2";
    // N1 and N2 have pending mutations. N3 has none, but the server lists it as deleted.
    db.execSQL("INSERT INTO notes (id, text) VALUES ('N1', 'local'), ('N2', 'refused locally'), ('N3', 'gone')");
    mutation(db, Mutation.Type.INSERT, "N1", "{\"id\":\"N1\",\"text\":\"local\"}");
    mutation(db, Mutation.Type.INSERT, "N2", "{\"id\":\"N2\",\"text\":\"refused locally\"}");
    server.deleted.add("{\"id\":\"N3\"}");
    // T1 is the since value used for both downloads.
    SyncProvider.setSyncToken(db, "notes", "T1");

    new SyncTask("S1").init(RuntimeEnvironment.getApplication(), schema, db, server, new SyncResult()).sync();

    // Pending mutations upload first, in the order they were queued. The changed rows and then the
    // deleted rows are downloaded next, each for the range from T1 to T2.
    assertEquals(List.of("create N1", "create N2", "changed [T1][T2]", "deleted [T1][T2]"), server.calls);
    // N1's create succeeded, and N2's was refused, so its mutation is ABORTED.
    assertEquals(List.of("APPLIED", "ABORTED"), column(db, "SELECT state FROM _nsync_mutation ORDER BY _id"));
    // the refused row was taken back to the server's (none); the deleted row is gone
    assertEquals(List.of("N0|from the server|1", "N1|local|null"),
        column(db, "SELECT id || '|' || text || '|' || ifnull(pinned, 'null') FROM notes ORDER BY id"));
    // After the sync the stored token has moved on to the server's latest value.
    assertEquals("T2", SyncProvider.getSyncToken(db, "notes"));
  }

  // ---- provider clients, printer status, projections, filters, backoff, message records

  /** Answers the reseller clients' calls by the type in the extras. */
  public static class ResellerProvider extends CallOnlyProvider {
    /**
     * Only the colour-logo asset and the promotion message get an answer. Any other method or type
     * returns an empty Bundle.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      Bundle answer = new Bundle();
      String type = extras != null ? extras.getString("type") : null;
      if ("get_asset".equals(method) && BrandAssetsSyncClient.TYPE_COLOR_LOGO.equals(type)) {
        answer.putString("asset", "{\"type\":\"" + type + "\",\"url\":\"https://cdn.example.com/logo.png\"}");
      }
      if ("get_message".equals(method) && BroadcastMessagesSyncClient.TYPE_PROMOTION.equals(type)) {
        answer.putString("message", "{\"type\":\"" + type + "\"}");
      }
      return answer;
    }
  }

  /**
   * Registers a ResellerProvider under the given authority, so that the clients' calls reach it.
   */
  private static void provide(String authority) {
    ProviderInfo info = new ProviderInfo();
    info.authority = authority;
    Robolectric.buildContentProvider(ResellerProvider.class).create(info);
  }

  @Test
  public void smallLibrariesDoTheirPart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);

    // reseller assets and messages: asked for by type
    assertNull(BrandAssetsSyncClient.getBrandAsset(app, BrandAssetsSyncClient.TYPE_COLOR_LOGO));
    // Before this point no provider answers, so the asset lookup above returns null.
    provide(BrandAssetsSyncClient.AUTHORITY);
    provide(BroadcastMessagesSyncClient.AUTHORITY);
    assertEquals(BrandAssetsSyncClient.TYPE_COLOR_LOGO, BrandAssetsSyncClient.getBrandAsset(app, BrandAssetsSyncClient.TYPE_COLOR_LOGO).getType());
    // The white logo gets an empty Bundle from the provider, and the client turns that into null.
    assertNull(BrandAssetsSyncClient.getBrandAsset(app, BrandAssetsSyncClient.TYPE_WHITE_LOGO));
    assertEquals(BroadcastMessagesSyncClient.TYPE_PROMOTION, BroadcastMessagesSyncClient.getBroadcastMessage(app, BroadcastMessagesSyncClient.TYPE_PROMOTION).getType());

    // printer status lists, with or without spaces
    List<PrinterStatus> status = PrinterStatus.fromStringList("OK,LOW_PAPER, BUSY, NOT_A_STATUS");
    // Unknown names such as NOT_A_STATUS are dropped, and the spaces after commas are trimmed.
    assertEquals(Arrays.asList(PrinterStatus.OK, PrinterStatus.LOW_PAPER, PrinterStatus.BUSY), status);
    // toStringList and fromStringList give back the same list.
    assertEquals(status, PrinterStatus.fromStringList(PrinterStatus.toStringList(status)));
    // This list, holding LOW_PAPER and BUSY, counts as not ok but still online.
    assertFalse(PrinterStatus.isOk(status));
    assertTrue(PrinterStatus.isOnline(status));
    // Looks each name up as a string resource and joins the results with ", ".
    assertEquals(app.getString(PrinterStatus.OK.displayId) + ", " + app.getString(PrinterStatus.BUSY.displayId),
        PrinterStatus.toDisplayList(app, "OK,BUSY"));

    // the discount projection maps provider rows into records, as the register's loader does
    List<String> discounts = new ArrayList<>();
    // Queries the discounts that install put into the inventory, sorted by name, under the device
    // account.
    try (Cursor c = app.getContentResolver().query(
        InventoryContract.Discount.contentUriWithAccount(CloverAccount.getAccount(app)),
        InventoryHelper.DISCOUNT_PROJECTION.columns(), null, null, "name")) {
      while (c.moveToNext()) {
        Discount d = InventoryHelper.DISCOUNT_CONTENT_TYPE.fromCursor(c);
        discounts.add(d.getId() + " " + d.getName() + " " + d.getAmount() + " " + d.getPercentage());
      }
    }
    // Each discount has exactly one of amount and percentage set: the amount one shows -200 and a
    // null percentage, while the percent one shows a null amount and 10.
    assertEquals(List.of(EngineDatabase.DISCOUNT_AMOUNT + " $2 Off -200 null", EngineDatabase.DISCOUNT_PERCENT + " 10% Off null 10"),
        discounts);

    // a filter
    Filter.Builder builder = new Filter.Builder().in("state", "open", "O'Neil").equals("deleted", 0).in("id", new Long[0])
        .sortFieldDescending("created");
    Filter filter = builder.build();
    builder.clearConditions(); // a Builder used again leaves what it built alone
    // Values in an in condition are single-quoted and comma-joined inside parentheses, and the
    // quote in O'Neil is doubled.
    assertEquals("('open','O''Neil')", filter.getCondition("state").value);
    assertTrue(filter.hasAnyFields("created"));
    // An in() with an empty array becomes NULL_CONDITION.
    assertTrue(filter.conditions.contains(Condition.NULL_CONDITION));

    // backoff: doubles on failures up to 8 minutes, back to the interval after a success
    BackoffInterval backoff = new BackoffInterval(app, "sync_backoff");
    List<Long> waits = new ArrayList<>();
    waits.add(backoff.getNext(BackoffInterval.ServerResult.SERVICE_UNAVAILABLE));
    for (int i = 0; i < 4; i++) {
      waits.add(backoff.getNext(false));
    }
    waits.add(backoff.getNext(true));
    waits.add(backoff.getNext(false));
    // Traced: 60000 after the unavailable result, 120000, 240000 and 480000 as it doubles, 480000
    // again at the cap, then 240000 for getNext(true) and 2000 for the last getNext(false).
    assertEquals(List.of(60000L, 120000L, 240000L, 480000L, 480000L, 240000L, 2000L), waits);

    // message records: queued as JSON task bodies and read back
    com.calvotro.common.base.LineItem line = new com.calvotro.common.base.LineItem(new ClientItem(
        EngineDatabase.ITEM_BURGER, "Burger", 899L, true, null, null, PriceType.FIXED, null, null, true), app);
    // Both requests are queued asynchronously under the object key ORDER-1, which is why the loop
    // below polls for them.
    TaskQueueHelper.addPostAsync(app, "/cos/v1/add_line_item", AddLineItemRequest.createRequest(line), 1, "ORDER-1");
    TaskQueueHelper.addPostAsync(app, "/cos/v1/set_total", SetOrderTotalRequest.createRequest(1234L), 1, "ORDER-1");
    List<String> bodies = new ArrayList<>();
    // Re-reads the task rows every 10 ms, up to 200 times (about 2 seconds), until both bodies are
    // there.
    for (int i = 0; i < 200 && bodies.size() < 2; i++) {
      Thread.sleep(10);
      bodies.clear();
      try (Cursor c = Engine.db().rawQuery("SELECT post_data FROM tasks WHERE obj_key = ? ORDER BY _id", new String[] {"ORDER-1"})) {
        while (c.moveToNext()) {
          bodies.add(c.getString(0));
        }
      }
    }
    assertEquals(2, bodies.size());
    // The first body is the line item request. Reading it back with Json.mapper shows the name and
    // tax rate survived as JSON.
    AddLineItemRequest added = Json.mapper.readValue(bodies.get(0), AddLineItemRequest.class);
    assertEquals("Burger", added.lineItem.name);
    // The tax rate was taken from the inventory when the LineItem was built.
    assertEquals(Long.valueOf(825000), added.lineItem.taxRate);
    assertEquals(Long.valueOf(1234), Json.mapper.readValue(bodies.get(1), SetOrderTotalRequest.class).total);
    JSONObject job = new JSONObject(PrintJobMessage.withBinName("ORDER-1", "Table 4").toJson());
    assertEquals("Table 4", job.getString("binName"));
    PushMessage push = PushMessage.fromJsonString("{\"id\":\"P1\",\"event\":\"order\",\"data\":\"x\"}");
    // toString gives JSON that fromJsonString can read back.
    assertEquals("order", PushMessage.fromJsonString(push.toString()).event);
    // Text that is not JSON returns null instead of throwing.
    assertNull(PushMessage.fromJsonString("not json"));
  }
}
