/*
 * Carries one dialog entry (an id, a title and a loader flag) and lets Android pass it between
 * components in a Parcel. writeToParcel and the Parcel constructor must keep the same field order:
 * title, then the flag as an int, then id. If either side changes alone, values are read into the
 * wrong fields.
 */
package wash.rocket.xor.rocketwash.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class DialogItem implements Parcelable {
    public String title;
    public boolean isLoader;
    public int id;

    public static final Creator<DialogItem> CREATOR = new Creator<DialogItem>() {
        @Override
        public DialogItem createFromParcel(Parcel in) {
            return new DialogItem(in);
        }

        @Override
        public DialogItem[] newArray(int size) {
            return new DialogItem[size];
        }
    };

    public DialogItem() {

    }

    public DialogItem(int id, String title, boolean isLoader) {
        this.title = title;
        this.isLoader = isLoader;
        this.id = id;
    }

    public DialogItem(Parcel in) {
        title = in.readString();
        // Only 1 reads as true, matching the 1 or 0 that writeToParcel writes.
        isLoader = in.readInt() == 1;
        id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(isLoader ? 1 : 0);
        dest.writeInt(id);
    }

    public void var_dump() {
        // Goes over every field declared here, the static CREATOR included, and prints each name
        // and value to standard output.
        Field[] fields = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                System.out.println(fields[i].getName() + " - " + fields[i].get(this));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
