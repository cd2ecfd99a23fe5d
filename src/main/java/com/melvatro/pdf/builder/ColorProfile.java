package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;

import java.awt.color.ICC_Profile;

/**
 * ICC-based colour space stream: N holds the profile's component count and the raw profile data
 * becomes the stream body.
 */
public class ColorProfile extends NewStreamObject {

    public ColorProfile(Objects xref, ICC_Profile profile) {
        super(xref);

        // Counts other than 1, 3 or 4 leave Alternate unset, but N is still written.
        int comps = profile.getNumComponents();

//    Colorspaces can have the following components:
//    Gray: 1
//    RGB: 3
//    CMYK: 4
//    as for what name references the colorspace, the value of Alternate can be:
//    Gray: DeviceGray
//    RGB: DeviceRGB
//    CMYK: DeviceCMYK
        switch (comps) {
            case 1:
                this.set("Alternate", new Name("DeviceGray"));
                break;
            case 3:
                set("Alternate", new Name("DeviceRGB"));
                break;
            case 4:
                set("Alternate", new Name("DeviceCMYK"));
                break;
        }
        set("N", new Int(comps));
        bytes = profile.getData();
    }
}
