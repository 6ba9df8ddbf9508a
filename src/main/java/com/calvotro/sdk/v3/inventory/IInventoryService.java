package com.calvotro.sdk.v3.inventory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

import java.util.List;

/**
 * The engine's inventory service behind InventoryConnector: the records linked to an item or a
 * modifier group (a null status is allowed: callers that do not check pass null), and new items.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IInventoryService extends IInterface {
  List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException;

  List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException;

  List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException;

  List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException;

  /** Stores a new item and returns it with its id. */
  Item createItem(Item item, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IInventoryService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.inventory.IInventoryService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IInventoryService behind the binder, or null when it holds none. */
    public static IInventoryService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IInventoryService ? (IInventoryService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
