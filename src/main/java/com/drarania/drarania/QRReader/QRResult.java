/*
 * Carries a QR scan outcome as an error string and a result string, either of which may be null.
 * It can be sent as a Parcelable by packing both fields into a two-element string list, and
 * toJSONObject renders it as a small JSON object.
 */
package com.drarania.drarania.QRReader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class QRResult implements Parcelable  {

    private QRResult(Parcel in) {
        List<String> data = new LinkedList<String>();
        in.readStringList(data);
        // Relies on the order used by writeToParcel: index 0 is the error and index 1 is the
        // result.
        this.error = data.get(0);
        this.result = data.get(1);
    }

    public static final Parcelable.Creator<QRResult> CREATOR
            = new Parcelable.Creator<QRResult>() {
        public QRResult createFromParcel(Parcel in) {
            return new QRResult(in);
        }

        public QRResult[] newArray(int size) {
            return new QRResult[size];
        }
    };

    private String error;
    private String result;

    public QRResult(String error, String result){
        this.error = error;
        this.result = result;
    }

    public String getError(){
        return error;
    }

    public String getResult(){
        return result;
    }

    //Get JSON string from qrResult

    public static String toJSONObject(QRResult qrResult){
        // A null field becomes the quoted string, so a null error renders as "error": "null"
        // rather than JSON null.
        return "{\"error\": \"" + escape(qrResult.getError()) + "\", \"result\": \"" + escape(qrResult.getResult()) + "\"}";
    }

    //Escapes characters that would break the JSON string, null stays "null"
    private static String escape(String value){
        if(value == null){
            return "null";
        }
        // Backslashes are replaced first so the backslashes added for quotes are not doubled
        // again; for example a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nulls are written as list entries, so the list always has two elements for the parcel
        // constructor to index.
        List<String> data = new LinkedList<String>();
        data.add(getError());
        data.add(getResult());
        out.writeStringList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
