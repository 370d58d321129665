/*
 * Gson fills the private fields of a page-like object from snake_case keys, and callers read them
 * back through getters only. The class is Parcelable so Android can pass instances between
 * components. writeToParcel emits the fields in one fixed order, and readFromParcel, reached
 * through the Parcel constructor and CREATOR, reads them back in that same order. The nested Cover
 * and Parking types follow the same pattern and are written inside the parent parcel by
 * writeParcelable. Boolean fields use the wrapper type so null survives both JSON parsing and
 * parcelling.
 */
package com.peldetra.friendthem.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FacebookLinkAppDetails implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("about")
    private String about;

    @SerializedName("category")
    private String category;

    @SerializedName("checkins")
    private int checkins;

    @SerializedName("cover")
    private Cover cover;

    @SerializedName("general_info")
    private String generalInfo;

    /**
     * Wrapper Boolean: null means the key was absent and differs from false, so callers must check
     * for null before unboxing.
     */
    @SerializedName("has_added_app")
    private Boolean hasAddedApp;

    @SerializedName("is_community_page")
    private Boolean isCommunityPage;

    @SerializedName("is_published")
    private Boolean isPublished;

    /**
     * Primitive int: a missing key leaves 0.
     */
    @SerializedName("likes")
    private int likes;

    @SerializedName("link")
    private String link;

    @SerializedName("name")
    private String name;

    @SerializedName("parking")
    private Parking parking;

    @SerializedName("talking_about_count")
    private int talkingAboutCount;

    @SerializedName("username")
    private String username;

    @SerializedName("website")
    private String website;

    @SerializedName("were_here_count")
    private int wereHereCount;

    @SerializedName("can_post")
    private Boolean canPost;

    public String getId() {
        return id;
    }

    public String getAbout() {
        return about;
    }

    public Boolean getCanPost() {
        return canPost;
    }

    public String getCategory() {
        return category;
    }

    public int getCheckins() {
        return checkins;
    }

    public Cover getCover() {
        return cover;
    }

    public String getGeneralInfo() {
        return generalInfo;
    }

    public Boolean getHasAddedApp() {
        return hasAddedApp;
    }

    public Boolean getIsCommunityPage() {
        return isCommunityPage;
    }

    public Boolean getIsPublished() {
        return isPublished;
    }

    public int getLikes() {
        return likes;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public Parking getParking() {
        return parking;
    }

    public int getTalkingAboutCount() {
        return talkingAboutCount;
    }

    public String getUsername() {
        return username;
    }

    public String getWebsite() {
        return website;
    }

    public int getWereHereCount() {
        return wereHereCount;
    }

    /**
     * Lets an instance be built without a parcel; fields keep Java defaults until Gson or a caller
     * fills them.
     */
    public FacebookLinkAppDetails() {
        super();
    }

    /**
     * Rebuilds an instance by reading fields back in the order writeToParcel wrote them.
     */
    public FacebookLinkAppDetails(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the parcel format, and it is not the declaration order: the int
        // likes comes right after generalInfo, and the four Booleans come last. readFromParcel
        // must read the same types in the same order. A field added here must be added at the same
        // position there, or every later read shifts onto the wrong bytes.
        out.writeString(id);
        out.writeString(about);
        out.writeString(category);
        out.writeInt(checkins);
        // writeParcelable records the Cover class name and then its own fields, or a null marker
        // when cover is null.
        out.writeParcelable(cover, flags);
        out.writeString(generalInfo);
        out.writeInt(likes);
        out.writeString(link);
        out.writeString(name);
        out.writeParcelable(parking,flags);
        out.writeInt(talkingAboutCount);
        out.writeString(username);
        out.writeString(website);
        out.writeInt(wereHereCount);
        // writeValue keeps a null Boolean as null.
        out.writeValue(hasAddedApp);
        out.writeValue(isCommunityPage);
        out.writeValue(isPublished);
        out.writeValue(canPost);
    }

    /**
     * Must mirror writeToParcel step for step. Because it is public, it can also refill an
     * existing instance from a parcel positioned at the start of this object's data.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.about = in.readString();
        this.category = in.readString();

        this.checkins = in.readInt();
        // The Cover class loader lets readParcelable resolve the class name written earlier and
        // reach Cover.CREATOR. A null marker gives back null.
        this.cover = in.readParcelable(Cover.class.getClassLoader());
        this.generalInfo = in.readString();
        this.likes = in.readInt();
        this.link = in.readString();
        this.name = in.readString();
        this.parking = in.readParcelable(Parking.class.getClassLoader());
        this.talkingAboutCount = in.readInt();
        this.username = in.readString();
        this.website = in.readString();
        this.wereHereCount = in.readInt();
        // readValue returns Object. The cast holds because writeValue put a Boolean or null at
        // this position.
        this.hasAddedApp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isCommunityPage = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isPublished = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.canPost = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android finds this static field by the name CREATOR when unparcelling. It is a raw Creator,
     * and createFromParcel narrows the return type to this class.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public FacebookLinkAppDetails createFromParcel(Parcel in) {
            return new FacebookLinkAppDetails(in);
        }

        // Supplies a typed array for unparcelling arrays of this type; its entries start as null.
        public FacebookLinkAppDetails[] newArray(int size) {
            return new FacebookLinkAppDetails[size];
        }
    };

    /**
     * Three int parking counts from the JSON parking object, parcelled as lot, street, valet and
     * read back in that order. Missing keys leave 0.
     */
    public static class Parking implements Parcelable {
        @SerializedName("lot")
        private int lot;

        @SerializedName("street")
        private int street;

        @SerializedName("valet")
        private int valet;

        public int getLot() {
            return lot;
        }

        public int getStreet() {
            return street;
        }

        public int getValet() {
            return valet;
        }

        public Parking() {
            super();
        }

        public Parking(Parcel in) {
            super();
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(lot);
            out.writeInt(street);
            out.writeInt(valet);
        }

        /**
         * Reads lot, street and valet in the order writeToParcel wrote them.
         */
        public void readFromParcel(Parcel in) {
            this.lot = in.readInt();
            this.street = in.readInt();
            this.valet = in.readInt();
        }

        public static final Creator CREATOR = new Creator() {

            @Override
            public Parking createFromParcel(Parcel in) {
                return new Parking(in);
            }

            public Parking[] newArray(int size) {
                return new Parking[size];
            }
        };
    }

    /**
     * Cover image data: two string ids, a source string and x and y offsets. Write and read both
     * follow the declaration order.
     */
    public static class Cover implements Parcelable {
        @SerializedName("cover_id")
        private String coverId;

        @SerializedName("offset_x")
        private int offsetX;

        @SerializedName("offset_y")
        private int offsetY;

        @SerializedName("source")
        private String source;

        @SerializedName("id")
        private String id;

        public String getCoverId() {
            return coverId;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public String getSource() {
            return source;
        }

        public String getId() {
            return id;
        }

        public Cover() {
            super();
        }

        public Cover(Parcel in) {
            super();
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(coverId);
            out.writeInt(offsetX);
            out.writeInt(offsetY);
            out.writeString(source);
            out.writeString(id);
        }

        /**
         * Reads the five fields in the order writeToParcel wrote them.
         */
        public void readFromParcel(Parcel in) {
            this.coverId = in.readString();
            this.offsetX = in.readInt();
            this.offsetY = in.readInt();
            this.source = in.readString();
            this.id = in.readString();
        }

        public static final Creator CREATOR = new Creator() {

            @Override
            public Cover createFromParcel(Parcel in) {
                return new Cover(in);
            }

            public Cover[] newArray(int size) {
                return new Cover[size];
            }
        };
    }


}
