/*
 * Wraps an actor in a group that softens skin. The input is blurred with two one-dimensional
 * Gaussian passes, and a final pass blends the unblurred capture with the blur using a
 * level-specific color palette. `wrap` creates three layers the size of the input: "capture",
 * "gaussian0" and "gaussian1". The first blur reads "capture" and the second reads the first
 * blur's output, so the passes must be added in that order. `getGaussian` and `optimizeSymmetric`
 * compute the kernel weights and sample offsets that become shader definitions.
 */
package com.duanqu.qupai.stage.resource;

import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.utils.MathUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SkinBeatifier {

    /**
     * Selects the palette texture "beauty_<level>.png"; only this field and `radius` carry Jackson
     * annotations.
     */
    @JsonProperty public int level = 7;
    @JsonProperty public int radius;
    /**
     * Passed to the blend shader as the "SKIN_RED" and "SKIN_BLUE" definitions, normalized to the
     * 0 to 1 range.
     */
    public float skinRed = (float)127/255;
    public float skinBlue = (float)140/255;

    public float sigma = 2;

    public SkinBeatifier() {
    }

    public SkinBeatifier(int level, int radius) {
        this.level = level;
        this.radius = radius;
    }

    private void addBlendPass(ActorGroup actorGroup, ShaderLayer capture, ShaderLayer gauss) {
        ShaderPass pass = actorGroup.addPass();
        pass.addVertexShader("Blit.vsh");
        pass.addFragmentShader("SkinBeautify.fsh");
        pass.addDefinition("VERT_TRANSFORM", 1);
        pass.addDefinition("SKIN_RED", skinRed);
        pass.addDefinition("SKIN_BLUE", skinBlue);
        pass.addTexture("sTexture", actorGroup, capture);
        pass.addTexture("sGaussianTexture", actorGroup, gauss);
        // The palette path is built from `level`, so level 7 reads "beauty_7.png".
        pass.addTexture("sColorPalette", "assets://Qupai/GLESv2/Texture/beauty_" + level + ".png");
    }

    public static void addGaussianPass(ActorGroup actorGroup, ShaderLayer layer, ShaderLayer src,
                                       float sigma, int radius,
                                       int cox, int coy) {

        // The pass writes into `layer` and samples `src`; the weights and offsets below are baked
        // in as shader definitions.
        ShaderPass gauss = actorGroup.addPass();
        gauss.layer = layer.name;
        gauss.addTexture("sTexture", actorGroup, src);
        gauss.addVertexShader("Convolve1D.vsh");
        gauss.addVertexShader("Convolve1DMain.vsh");
        gauss.addFragmentShader("Convolve1D.fsh");
        gauss.addFragmentShader("Convolve1DMain.fsh");

        // resolve sigma, radius and coefficient array

        float[] co = getGaussian(sigma, radius);
        float[] offset = new float[co.length];
        // Merges pairs of taps so the shader can read two texels with one filtered sample.
        optimizeSymmetric(co, offset);

        for(int i = 0; i < co.length; i++) {
            gauss.addDefinition("CONVOLVE_1D_CO" + i, co[i]);
            // Offsets in texels are turned into texture coordinates along the direction (cox,
            // coy); `wrap` uses (1,1) and then (-1,1), the two diagonals.
            String off = offset[i] / (float)src.width * cox + ","
                       + offset[i] / (float)src.height * coy;

            gauss.addDefinition("CONVOLVE_1D_OFF" + i, off);
        }

        // Tells the shader how many coefficient and offset definitions were emitted.
        gauss.addDefinition("CONVOLVE_1D_VARYING_COUNT", co.length);

    }

    public static float[] getGaussian(float sigma, int radius) {
        // Holds only the center tap and one side; the kernel is mirrored, so radius 2 gives 3
        // stored taps for 5 in total.
        float[] co = new float[radius + 1];
        for(int i = 0; i < co.length; i++) {
            co[i] = (float) MathUtil.gaussian(sigma, i);
        }

        //make all sum == 1
        float sum = co[0];
        // The side taps count twice because each appears on both sides of the center, so the full
        // mirrored kernel sums to 1.
        for(int i = 1; i < co.length; i++)
            sum += 2 * co[i];

        for(int i = 0; i < co.length; i++)
            co[i] /= sum;

        return co;
    }

    public static void optimizeSymmetric(float[] coefficient, float[] offset) {
        int i = 0;
        // With an odd tap count the center stays alone at offset 0; with an even count the center
        // is halved and paired with tap 1.
        if (coefficient.length % 2 == 0) {
            coefficient[0] /= 2;
        } else {
            offset[0] = 0;
            ++i;
        }

        for(; i < coefficient.length; i += 2) {
            float c0 = coefficient[i];
            float c1 = coefficient[i + 1];
            float sum = c0 + c1;
            coefficient[i] = sum;
            coefficient[i + 1] = sum;

            // The merged sample sits between taps i and i+1, weighted toward the heavier one: c0 =
            // 0.3 and c1 = 0.1 give offset i + 0.25. The negated copy covers the mirrored side.
            offset[i] = i + c1 / sum;
            offset[i + 1] = -offset[i];
        }
    }

    public Actor wrap(Actor in) {

        ActorGroup actorGroup = new ActorGroup();
        actorGroup.setSize( in.width,  in.height);
        actorGroup.inPoint = in.inPoint;
        actorGroup.outPoint = in.outPoint;
        actorGroup.addChild(in);

        // Layer sizes are whole pixels, so fractional actor sizes are rounded.
        int w = Math.round(in.width), h = Math.round(in.height);

        ShaderLayer capture = actorGroup.addLayer("capture", w, h);
        ShaderLayer gauss0 = actorGroup.addLayer("gaussian0", w, h);
        ShaderLayer gauss1 = actorGroup.addLayer("gaussian1", w, h);

        // The second blur reads the first blur's output, so the two diagonal passes together blur
        // in both directions.
        addGaussianPass(actorGroup, gauss0, capture, sigma, radius, 1, 1);
        addGaussianPass(actorGroup, gauss1, gauss0, sigma, radius, -1, 1);
        // The final pass reads the unblurred capture and the twice-blurred layer, so it must come
        // after both blur passes.
        addBlendPass(actorGroup, capture, gauss1);
        return actorGroup;
    }
}
