/*
 * Gson fills a picture object with its author, size, links, times and a list of Images variants,
 * and callers read these through getters. The class and its nested From and Images are Parcelable.
 * writeToParcel and readFromParcel handle the fields in one matching order, with From nested by
 * class name and Images as a typed list. getLargestImage chooses one entry from a list of Images
 * by height and width together.
 */
package com.peldetra.friendthem.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FacebookPostPicture implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("created_time")
    private String createdTime;

    @SerializedName("from")
    private From from;

    @SerializedName("height")
    private int height;

    @SerializedName("icon")
    private String icon;

    /**
     * Gson gives null when the key is absent. Parcelling keeps that null, and getLargestImage
     * cannot take it.
     */
    @SerializedName("images")
    private List<Images> images;

    @SerializedName("link")
    private String link;

    @SerializedName("picture")
    private String picture;

    @SerializedName("source")
    private String source;

    @SerializedName("updated_time")
    private String updatedTime;

    @SerializedName("width")
    private int width;

    public FacebookPostPicture() {
        super();
    }

    public FacebookPostPicture(Parcel in) {
        super();
        readFromParcel(in);
    }

    public String getId() {
        return id;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public From getFrom() {
        return from;
    }

    public int getHeight() {
        return height;
    }

    public String getIcon() {
        return icon;
    }

    public List<Images> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public String getPicture() {
        return picture;
    }

    public String getSource() {
        return source;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the parcel format that readFromParcel reads back; a new field must sit at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(createdTime);
        out.writeParcelable(from, flags);
        out.writeInt(height);
        out.writeString(icon);
        // writeTypedList writes the element count and each element's own fields without class
        // names, or -1 for a null list.
        out.writeTypedList(images);
        out.writeString(link);
        out.writeString(picture);
        out.writeString(source);
        out.writeString(updatedTime);
        out.writeInt(width);
    }

    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.createdTime = in.readString();
        this.from = in.readParcelable(From.class.getClassLoader());
        this.height = in.readInt();
        this.icon = in.readString();
        // Rebuilds the list with Images.CREATOR, matching writeTypedList; the -1 marker gives back
        // null.
        this.images = in.createTypedArrayList(Images.CREATOR);
        this.link = in.readString();
        this.picture = in.readString();
        this.source = in.readString();
        this.updatedTime = in.readString();
        this.width = in.readInt();
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public FacebookPostPicture createFromParcel(Parcel in) {
            return new FacebookPostPicture(in);
        }

        public FacebookPostPicture[] newArray(int size) {
            return new FacebookPostPicture[size];
        }
    };

    /**
     * Keeps the first image whose height and width are both strictly greater than the current
     * maximum; an entry that is larger in only one dimension is skipped. For example, with (h,w)
     * of (100,200), (300,150) and (250,300): index 0 sets the maximum to 100,200, index 1 fails
     * because 150 is not above 200, and index 2 wins at 250,300. If no entry has both dimensions
     * above 0, index 0 is returned. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static Images getLargestImage(List<Images> inputImages) {
        int maxHeight = 0;
        int maxWidth  = 0;
        int position = 0;

        for (int i = 0;i < inputImages.size();i++) {
            Images image = inputImages.get(i);
            if (image.getHeight() > maxHeight && image.getWidth() > maxWidth) {
                position = i;
                maxHeight = image.getHeight();
                maxWidth = image.getWidth();
            }
        }

        return inputImages.get(position);
    }

    /**
     * The author of the picture, an id and a name, both parcelled as strings in declaration order.
     */
    public static class From implements Parcelable {

        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public From() {
            super();
        }

        public From(Parcel in) {
            super();
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeString(name);
        }

        public void readFromParcel(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
        }

        /**
         * Typed as Parcelable.Creator; readParcelable in the outer class finds it through the From
         * class loader.
         */
        public static final Parcelable.Creator CREATOR = new Creator() {

            @Override
            public From createFromParcel(Parcel in) {
                return new From(in);
            }

            public From[] newArray(int size) {
                return new From[size];
            }
        };
    }

    /**
     * One size variant of the picture: height, source and width, parcelled in that order. The
     * outer class's typed list and getLargestImage use it.
     */
    public static class Images implements Parcelable {
        @SerializedName("height")
        private int height;

        @SerializedName("source")
        private String source;

        @SerializedName("width")
        private int width;

        public int getHeight() {
            return height;
        }

        public String getSource() {
            return source;
        }

        public int getWidth() {
            return width;
        }

        public Images() {
            super();
        }

        public Images(Parcel in) {
            super();
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(height);
            out.writeString(source);
            out.writeInt(width);
        }

        public void readFromParcel(Parcel in) {
            this.height = in.readInt();
            this.source = in.readString();
            this.width = in.readInt();
        }

        /**
         * Used directly by createTypedArrayList in the outer class, so no class name is needed in
         * the parcel.
         */
        public static final Creator CREATOR = new Creator() {

            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

    }

}
