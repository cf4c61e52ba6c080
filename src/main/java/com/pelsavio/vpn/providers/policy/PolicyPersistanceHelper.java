package com.pelsavio.vpn.providers.policy;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.common.data.PolicyItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * Keeps the last applied policy list in the app's files folder (policy, beside the device list
 * and policy version of YamatoGlobal), so CheckPolicyTask can fall back on it when a fetched list
 * holds no policy.
 */
public class PolicyPersistanceHelper {
    private static final String TAG = "PolicyPersistance";
    private static PolicyPersistanceHelper sInstance;
    private final File mPolicyFile;

    private PolicyPersistanceHelper(Context context) {
        mPolicyFile = new File(context.getFilesDir(), "policy");
    }

    public static synchronized PolicyPersistanceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PolicyPersistanceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Replaces the kept list; a null list keeps none.
     */
    public synchronized void savePolicy(ArrayList<PolicyItem> policyList) {
        File file = mPolicyFile;
        if (policyList == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(policyList);
            Log.d(TAG, "saved " + policyList.size() + " policy items");
        } catch (IOException e) {
            Log.e(TAG, "savePolicy: " + e);
        }
    }

    /**
     * The kept list, or null when none is kept or it can not be read.
     */
    public ArrayList<PolicyItem> getPolicy() {
        return readPolicy();
    }

    @SuppressWarnings("unchecked")
    private synchronized ArrayList<PolicyItem> readPolicy() {
        File file = mPolicyFile;
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName()) && !name.equals(PolicyItem.class.getName())
                        && !name.startsWith("java.lang.")) {
                    throw new InvalidClassException(name, "unexpected class in stored policy data");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (ArrayList<PolicyItem>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "getPolicy: " + e);
            return null;
        }
    }
}
