/*
 * Works out which layout of a fillable schedule PDF is open and returns single strings for that
 * layout. The constructor checks, in fixed order, whether the form has a field named by one of
 * several string resources. The first match sets version, and no match sets notRecognized and
 * reports a problem code. Each getter switches on version to choose a string and falls back to a
 * shared default for versions without a case. Unlike ArrayResources, this detection can produce
 * en2019 but never br2019.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import com.service.pdf.PdfFormFiller;

public class StringResources
{
    private Context context;
    /**
     * Public and mutable. Getters read it on every call, so reassigning it changes all later
     * results.
     */
    public ScheduleVersion version;

    /**
     * Runs detection at once, so every instance leaves the constructor with a version set.
     */
    public StringResources(Activity activity, PdfFormFiller pdfFormFiller)
    {
        context = activity;
        // The form version is recognised by the first marker field the PDF contains
        if (pdfFormFiller.hasField(context.getString(R.string.field_nmSource)))
        {
            version = ScheduleVersion.v2023;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.field_listMinister)))
        {
            version = ScheduleVersion.v2021;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.field_motivationHead)))
        {
            // This is the only place en2019 is assigned. Its marker, field_motivationHead, is also
            // what getSubtitle returns for it.
            version = ScheduleVersion.en2019;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.Motivação)))
        {
            version = ScheduleVersion.normal;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.field_youtubeCaption)))
        {
            version = ScheduleVersion.v2019;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.BILOCAL_53b)))
        {
            version = ScheduleVersion.v2020B;
        }
        else if (pdfFormFiller.hasField(context.getString(R.string.field_littlecleaningHead)))
        {
            version = ScheduleVersion.v2020;
        }
        else
        {
            // For a form with no match, code S89x1 is reported and every getter stays on its
            // default branch.
            version = ScheduleVersion.notRecognized;
            pdfFormFiller.reportProblem("S89x1");
        }
    }

    /**
     * v2019 and en2019 share a string here. normal, notRecognized and other values without a case
     * get the final one.
     */
    String getHeaderTitle()
    {
        switch(version)
        {
            case v2019:
            case en2019:
                return context.getString(2131755880);

            case v2020:
            case v2020B:
                return context.getString(2131755881);

            case v2021:
                return context.getString(2131755882);

            case v2023:
                return context.getString(2131755883);
        }

        return context.getString(2131755879);
    }

    /**
     * There is no v2023 case, so v2023 reads the default string. The same holds in getFooterText,
     * getHint, getTooltip, getAction, getNote and getSuffix.
     */
    String getSubtitle()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755885);

            case en2019:
                return context.getString(R.string.field_motivationHead);

            case v2020:
            case v2020B:
                return context.getString(2131755886);

            case v2021:
                return context.getString(2131755887);
        }

        return context.getString(2131755884);
    }

    public String getFooterText()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755889);

            case en2019:
                return context.getString(2131755380);

            case v2020:
            case v2020B:
                return context.getString(2131755890);

            case v2021:
                return context.getString(2131755891);
        }
        return context.getString(2131755888);
    }

    /**
     * Unlike most getters here, this one gives v2020 and v2020B separate strings.
     */
    String getSectionTitle()
    {
        switch(version)
        {
            case v2019:
            case en2019:
                return context.getString(2131755893);

            case v2020:
                return context.getString(2131755894);

            case v2020B:
                return context.getString(2131755895);

            case v2021:
                return context.getString(2131755896);

            case v2023:
                return context.getString(2131755897);
        }

        return context.getString(2131755892);
    }

    /**
     * Each detected version except normal has a case here, with v2020 and v2020B sharing one
     * string.
     */
    public String getDescription()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755939);

            case en2019:
                return context.getString(2131755388);

            case v2020:
            case v2020B:
                return context.getString(2131755940);

            case v2021:
                return context.getString(2131755941);

            case v2023:
                return context.getString(2131755942);
        }

        return context.getString(2131755938);
    }

    /**
     * For v2021 and v2023 this returns the exact marker strings the constructor matched.
     */
    public String getLabel()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755944);

            case en2019:
                return context.getString(2131755389);

            case v2020:
            case v2020B:
                return context.getString(2131755945);

            case v2021:
                return context.getString(R.string.field_listMinister);

            case v2023:
                return context.getString(R.string.field_nmSource);
        }

        return context.getString(2131755943);
    }

    /**
     * Same version split as getDescription and getLabel.
     */
    public String getCaption()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755949);

            case en2019:
                return context.getString(2131755390);

            case v2020:
            case v2020B:
                return context.getString(2131755950);

            case v2021:
                return context.getString(2131755951);

            case v2023:
                return context.getString(2131755952);
        }

        return context.getString(2131755948);
    }

    String getHint()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755901);

            case en2019:
                return context.getString(2131755381);

            case v2020:
            case v2020B:
                return context.getString(2131755902);

            case v2021:
                return context.getString(2131755903);
        }
        return context.getString(2131755898);
    }

    /**
     * Only v2020B differs, and it returns its own marker, BILOCAL_53b. All other versions share
     * one string.
     */
    String getPrefix()
    {
        if (version == ScheduleVersion.v2020B)
        {
            return context.getString(R.string.BILOCAL_53b);
        }
        return context.getString(2131755900);
    }

    public String getTooltip()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755909);

            case en2019:
                return context.getString(2131755383);

            case v2020:
            case v2020B:
                return context.getString(2131755910);

            case v2021:
                return context.getString(2131755911);
        }
        return context.getString(2131755904);
    }

    public String getAction()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755906);

            case en2019:
                return context.getString(2131755382);

            case v2020:
            case v2020B:
                return context.getString(2131755907);

            case v2021:
                return context.getString(2131755908);
        }

        return context.getString(2131755905);
    }

    String getNote()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755913);

            case en2019:
                return context.getString(2131755384);

            case v2020:
            case v2020B:
                return context.getString(2131755914);

            case v2021:
                return context.getString(2131755922);
        }

        return context.getString(2131755912);
    }

    /**
     * Returns the same string for every version.
     */
    String getEmptyText()
    {
        return context.getString(2131755921);
    }

    /**
     * The default is Motivação, the normal marker. For normal, v2019 and v2020 this method
     * therefore returns the field name that identified the form. en2019 shares the v2019 string,
     * and v2020B gets a separate one.
     */
    String getName()
    {
        switch(version)
        {
            case v2019:
            case en2019:
                return context.getString(R.string.field_youtubeCaption);

            case v2020:
                return context.getString(R.string.field_littlecleaningHead);

            case v2020B:
                return context.getString(2131755926);

            case v2021:
                return context.getString(2131755927);

            case v2023:
                return context.getString(2131755928);
        }

        return context.getString(R.string.Motivação);
    }

    /**
     * Covers v2023 and pairs v2019 with en2019, and v2020 with v2020B.
     */
    String getMessage()
    {
        switch(version)
        {
            case v2019:
            case en2019:
                return context.getString(2131755930);

            case v2020:
            case v2020B:
                return context.getString(2131755931);

            case v2021:
                return context.getString(2131755932);

            case v2023:
                return context.getString(2131755933);
        }
        return context.getString(2131755929);
    }

    public String getSuffix()
    {
        switch(version)
        {
            case v2019:
                return context.getString(2131755935);

            case en2019:
                return context.getString(2131755387);

            case v2020:
            case v2020B:
                return context.getString(2131755936);

            case v2021:
                return context.getString(2131755937);
        }

        return context.getString(2131755934);
    }

    /**
     * True only while version is notRecognized.
     */
    boolean isNotRecognized()
    {
        return version == ScheduleVersion.notRecognized;
    }
}
