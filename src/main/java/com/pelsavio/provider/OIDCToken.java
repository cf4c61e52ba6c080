/*
 * Holds identity fields read from a JWT's claims, plus the URI it came from, and passes them
 * between components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Equality and hashing use only consumerAccountId.
 */
package com.pelsavio.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.jwt.JWT;

import java.util.Objects;

public class OIDCToken implements Parcelable {
    public String accessToken;
    public String email;
    public String consumerAccountId;
    public String signature;
    public String firstName;
    public String lastName;
    public String phone;

    // where am I from
    public Uri uri;

    /**
     * phone is not read from the JWT; it stays null unless assigned or restored from a parcel.
     */
    public OIDCToken(JWT jwtToken, Uri uri2) {
        this.accessToken = jwtToken.toString();
        this.email = jwtToken.getClaim("email").asString();
        this.consumerAccountId = jwtToken.getClaim("ConsumerAccountID").asString();
        this.signature = jwtToken.getClaim("Signature").asString();
        this.firstName = jwtToken.getClaim("FirstName").asString();
        this.lastName = jwtToken.getClaim("LastName").asString();
        this.uri = uri2;
    }

    /**
     * Read order: accessToken, consumerAccountId, email, firstName, lastName, signature, phone,
     * then the URI as a string that is parsed back.
     */
    protected OIDCToken(Parcel in) {
        this.accessToken = in.readString();
        this.consumerAccountId = in.readString();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.signature = in.readString();
        this.phone = in.readString();
        this.uri = Uri.parse(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(consumerAccountId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(signature);
        dest.writeString(phone);
        dest.writeString(this.uri.toString());
    }

    public static final Parcelable.Creator<OIDCToken> CREATOR = new Parcelable.Creator<OIDCToken>() {

        @Override
        public OIDCToken createFromParcel(Parcel source) {
            return new OIDCToken(source);
        }

        @Override
        public OIDCToken[] newArray(int size) {
            return new OIDCToken[size];
        }
    };

    @Override
    public String toString() {
        // Only the CAID appears, so the access token and personal fields stay out of this output.
        return "OIDCToken{" + "caid=" + getCAID() +
                '}';
    }

    /**
     * Joins the two claims with a dot; for example, account 123 and signature abc give 123.abc.
     */
    public String getCAID() {
        return this.consumerAccountId + "." + this.signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OIDCToken oidcToken = (OIDCToken) o;
        return Objects.equals(consumerAccountId, oidcToken.consumerAccountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerAccountId);
    }
}
