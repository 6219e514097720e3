/*
 * Carries the settings for one video playback (the movie location, a start position, an RGBA
 * colour, an aspect mode and six on/off flags) as an immutable object that can cross Android
 * component boundaries in a Parcel. Callers build one through the nested Builder, which starts
 * from defaults, lets each setter be chained, and has build copy every field. writeToParcel and
 * the Parcel constructor must keep the same field order, because a Parcel holds values by position
 * rather than by name. The aspect mode travels as its int code and is decoded by AspectRatio.from.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayerProperties implements Parcelable {

    /**
     * The platform uses this to recreate instances from a Parcel; newArray only allocates an array
     * of nulls of the requested size.
     */
    public static final Creator<VideoPlayerProperties> CREATOR = new Creator<VideoPlayerProperties>() {
        @Override
        public VideoPlayerProperties createFromParcel(Parcel in) {
            return new VideoPlayerProperties(in);
        }

        @Override
        public VideoPlayerProperties[] newArray(int size) {
            return new VideoPlayerProperties[size];
        }
    };

    public final String movieUri;
    public final int startPos;
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final AspectRatio aspectRatio;
    public final boolean isAbsolutePath;
    public final boolean showCloseButton;
    public final boolean closeOnClick;
    public final boolean showUi;
    public final boolean closeOnFinish;
    public final boolean removeIntroOverview;

    /**
     * Reads fields in exactly the order writeToParcel writes them: string, int, four floats,
     * aspect code, then six booleans stored as bytes, where any non-zero byte reads back as true.
     * Adding or reordering a field here without the same change in writeToParcel shifts every
     * later value.
     */
    protected VideoPlayerProperties(Parcel in) {
        movieUri = in.readString();
        startPos = in.readInt();
        red = in.readFloat();
        green = in.readFloat();
        blue = in.readFloat();
        alpha = in.readFloat();
        // An unknown code decodes to ASPECT_FIT rather than failing.
        aspectRatio = AspectRatio.from(in.readInt());
        isAbsolutePath = in.readByte() != 0;
        showCloseButton = in.readByte() != 0;
        closeOnClick = in.readByte() != 0;
        showUi = in.readByte() != 0;
        closeOnFinish = in.readByte() != 0;
        removeIntroOverview = in.readByte() != 0;
    }

    /**
     * Copies the builder's current values; the assignment order here doesn't matter, unlike in the
     * Parcel constructor.
     */
    private VideoPlayerProperties(Builder builder) {
        movieUri = builder.movieUri;
        startPos = builder.startPos;
        blue = builder.blue;
        green = builder.green;
        red = builder.red;
        alpha = builder.alpha;
        aspectRatio = builder.aspectRatio;
        isAbsolutePath = builder.isAbsolutePath;
        showCloseButton = builder.showCloseButton;
        showUi = builder.showUi;
        closeOnClick = builder.closeOnClick;
        closeOnFinish = builder.closeOnFinish;
        removeIntroOverview = builder.removeIntroOverview;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(movieUri);
        dest.writeInt(startPos);
        dest.writeFloat(red);
        dest.writeFloat(green);
        dest.writeFloat(blue);
        dest.writeFloat(alpha);
        // Written as its int code (1, 2 or 3) so the reading side can map it back through
        // AspectRatio.from.
        dest.writeInt(aspectRatio.getValue());
        // Each boolean goes out as a byte of 1 or 0.
        dest.writeByte((byte) (isAbsolutePath ? 1 : 0));
        dest.writeByte((byte) (showCloseButton ? 1 : 0));
        dest.writeByte((byte) (closeOnClick ? 1 : 0));
        dest.writeByte((byte) (showUi ? 1 : 0));
        dest.writeByte((byte) (closeOnFinish ? 1 : 0));
        dest.writeByte((byte) (removeIntroOverview ? 1 : 0));
    }

    @Override
    public String toString() {
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", startPos=" + startPos +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", aspectFit=" + aspectRatio +
                ", isAbsolutePath=" + isAbsolutePath +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", showUi=" + showUi +
                ", closeOnFinish=" + closeOnFinish +
                ", removeIntroOverview=" + removeIntroOverview +
                '}';
    }

    /**
     * Each mode carries a fixed int code, used both on the Parcel and by Builder.aspectFit.
     */
    public enum AspectRatio {
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        private final int value;

        AspectRatio(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the three constants; a code with no match, such as 0 or 4, yields
         * ASPECT_FIT, so this never returns null.
         */
        public static AspectRatio from(int value) {
            for (AspectRatio ratio : values()) {
                if (ratio.getValue() == value) {
                    return ratio;
                }
            }
            return ASPECT_FIT;
        }

        /**
         * Private, yet the outer class can reach it because Java lets an enclosing class use the
         * private members of its nested types.
         */
        private int getValue() {
            return this.value;
        }
    }

    /**
     * Holds mutable defaults until build: every colour channel 1, ASPECT_FIT, start position 0 and
     * every flag false. Each setter returns the same builder so calls can chain.
     */
    public static class Builder {

        private final String movieUri;
        private boolean isAbsolutePath = false;
        private float red = 1f;
        private float green = 1f;
        private float blue = 1f;
        private float alpha = 1f;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;
        private int startPos = 0;
        private boolean showUi = false;
        private boolean showCloseButton = false;
        private boolean closeOnClick = false;
        private boolean closeOnFinish = false;
        private boolean removeIntroOverview = false;

        /**
         * The movie string is the only required value and is stored as given, with no null check.
         */
        public Builder(String movie) {
            movieUri = movie;
        }

        public Builder alpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        /**
         * Takes the int code rather than the enum; for example, aspectFit(2) selects ASPECT_FILL
         * and aspectFit(7) falls back to ASPECT_FIT.
         */
        public Builder aspectFit(int aspectRatio) {
            this.aspectRatio = AspectRatio.from(aspectRatio);
            return this;
        }

        public Builder blue(float blue) {
            this.blue = blue;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several instances.
         */
        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }

        public Builder closeOnClick(boolean closeOnClick) {
            this.closeOnClick = closeOnClick;
            return this;
        }

        public Builder closeOnFinish(boolean closeOnFinish) {
            this.closeOnFinish = closeOnFinish;
            return this;
        }

        public Builder green(float green) {
            this.green = green;
            return this;
        }

        public Builder isAbsolutePath(boolean isAbsolutePath) {
            this.isAbsolutePath = isAbsolutePath;
            return this;
        }

        public Builder red(float red) {
            this.red = red;
            return this;
        }

        public Builder removeIntroOverview(boolean remove) {
            this.removeIntroOverview = remove;
            return this;
        }

        public Builder showCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder showUi(boolean showUi) {
            this.showUi = showUi;
            return this;
        }

        public Builder startPos(int pos) {
            this.startPos = pos;
            return this;
        }
    }
}
