package zalreto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.gong.mobileapp.R;

/**
 * A person speaking on a call, with the segments they spoke and their share of the talk time.
 * Company speakers belong to the recording user's company; unidentified ones could not be
 * matched to anyone.
 */
public class Speaker implements Serializable {

    private static final int[] COMPANY_COLORS = {
            R.color.speaker_company_1, R.color.speaker_company_2,
            R.color.speaker_company_3, R.color.speaker_company_4};
    private static final int[] OTHER_COLORS = {
            R.color.speaker_other_1, R.color.speaker_other_2,
            R.color.speaker_other_3, R.color.speaker_other_4};

    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("emailAddress")
    private String email;
    @SerializedName("companyName")
    private String companyName;
    @SerializedName("affiliation")
    private Affiliation affiliation;
    @SerializedName("isPrimary")
    private boolean primary;
    /**
     * Seconds spoken.
     */
    @SerializedName("talkTime")
    private float talkTime;
    /**
     * Boxed, so a percentage the server did not compute stays null.
     */
    @SerializedName("talkPercentage")
    private Integer talkPercentage;
    @SerializedName("segments")
    private List<CallSegment> segments;

    public Speaker() {
    }

    /**
     * A speaker without identity, e.g. the unidentified parts of a call.
     */
    public Speaker(String name, List<CallSegment> segments) {
        this.name = name;
        this.segments = segments;
        for (CallSegment segment : segments) {
            talkTime += segment.getDuration();
        }
    }

    public Speaker(Long id, String name, Affiliation affiliation) {
        this.id = id;
        this.name = name;
        this.affiliation = affiliation;
    }

    /**
     * First letters of the first and last words of the name, upper-cased: "Ada King" gives "AK",
     * "Ada" gives "A", an empty or null name gives "".
     */
    public static String initials(String name) {
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, or the email address when there is no name.
     */
    public String getDisplayName() {
        return !TextUtils.isEmpty(name) ? name : email;
    }

    public String getTitle() {
        return title;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Affiliation getAffiliation() {
        return affiliation;
    }

    public String getInitials() {
        return initials(getDisplayName());
    }

    public boolean isPrimary() {
        return primary;
    }

    public float getTalkTime() {
        return talkTime;
    }

    public Integer getTalkPercentage() {
        return talkPercentage;
    }

    public List<CallSegment> getSegments() {
        return segments != null ? segments : new ArrayList<>();
    }

    public boolean isInternal() {
        return affiliation == Affiliation.COMPANY;
    }

    public boolean isExternal() {
        return !isInternal();
    }

    /**
     * True when the speaker could not be placed inside or outside the company.
     */
    public boolean isUnidentified() {
        return affiliation == null || affiliation == Affiliation.UNCLASSIFIED;
    }

    /**
     * A colour resource id: the same speaker always gets the same colour, company speakers from
     * one set and others from another.
     */
    public int getColorRes() {
        if (id == null || isUnidentified()) {
            return R.color.speaker_unidentified;
        }
        int[] palette = isInternal() ? COMPANY_COLORS : OTHER_COLORS;
        return palette[(int) Math.floorMod(id, (long) palette.length)];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Speaker that = (Speaker) o;
        return primary == that.primary &&
                Float.compare(talkTime, that.talkTime) == 0 &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(title, that.title) &&
                Objects.equals(email, that.email) &&
                Objects.equals(companyName, that.companyName) &&
                affiliation == that.affiliation &&
                Objects.equals(talkPercentage, that.talkPercentage) &&
                Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, title, email, companyName, affiliation, primary, talkTime, talkPercentage, segments);
    }

    @Override
    public String toString() {
        return "Speaker{id=" + id + ", name='" + name + "', affiliation=" + affiliation + '}';
    }
}
