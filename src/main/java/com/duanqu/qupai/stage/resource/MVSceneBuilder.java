/*
 * Turns an MV template's ordered effect list into a tree of scene actors that wraps a main actor
 * group. `wrap` clears a pool that maps effect ids to actors, then hands each effect to
 * `addEffect`. That method sends the effect by its source count and filter name to a builder for
 * video, animation, text, additive blend, freeze or generic filter. Each builder looks up its
 * inputs in the pool by the source effect ids, so a source must be registered by an earlier
 * effect. Each builder then registers a new actor under its own id. The last registered actor is
 * the result.
 */
package com.duanqu.qupai.stage.resource;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.SceneFactory.SceneOptions;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ActorTextureProvider;
import com.duanqu.qupai.stage.scene.ImageTextureProvider;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TextureProvider;
import com.duanqu.qupai.stage.scene.VideoView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIUtils;

public class MVSceneBuilder {

    public static final String SHADER_BASE_URL = "assets://Qupai/GLESv2/Shader/";

    public static final String TAG = "MVSceneBuilder";

    private static final HashMap<String, String> FRAGMENT_SHADER_MAP = new HashMap<String, String>();
    /**
     * Keeps the name up to its last letter and drops trailing digits, so "Overlay2" yields group
     * "Overlay".
     */
    private static final Pattern FILTER_NAME_PAT;
    /**
     * Only filters listed here get their own vertex shader; every other filter falls back to
     * "Blit.vsh".
     */
    private static final HashMap<String, String> VERTEX_SHADER_MAP;

    static {
        FRAGMENT_SHADER_MAP.put("QingXin", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("WenYi", "TexCoordMappedLUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorAlpha", "StraightAlphaMerge.fsh");
        FRAGMENT_SHADER_MAP.put("AddColorColor", "BlendAdd.fsh");
        FRAGMENT_SHADER_MAP.put("LookColor", "LUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("Overlay", "BlendOverlay.fsh");
        FRAGMENT_SHADER_MAP.put("Screen", "BlendScreen.fsh");
        FRAGMENT_SHADER_MAP.put("ColorMinusAlphaColor", "BlendMergePremultipliedAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorColorAlpha", "BlendMergeStraightAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.fsh");
        FRAGMENT_SHADER_MAP.put("BlackWhite", "Grayscale.fsh");
        FRAGMENT_SHADER_MAP.put("FilterAndMask", "StepColorGray.fsh");

        FILTER_NAME_PAT = Pattern.compile("([a-zA-Z0-9]*[a-zA-Z])[0-9]*");

        VERTEX_SHADER_MAP = new HashMap<String, String>();
        VERTEX_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.vsh");
    }

    /**
     * Pool entry pairing an effect id with the actor built for it; later effects find their inputs
     * through it.
     */
    private static class MVTexture {

        public int eid;
        public Actor actor;
    }

    private final SceneFactory _Factory;
    private final MVTemplate _Template;

    /**
     * 主动画
     */
    private ActorGroup _MainActor;

    /**
     * 是否解析私有Shader
     */
    private boolean _ResolvePrivateShader = false;

    /**
     * Filled in template order during `wrap`; `findMVTextureById` returns the first entry with a
     * matching id, so a duplicate id resolves to the earliest actor.
     */
    private final ArrayList<MVTexture> texturepool = new ArrayList<MVTexture>();

    public MVSceneBuilder(MVTemplate template, SceneFactory factory) {
        _Factory = factory;
        _Template = template;
    }

    /** Add an actor from an MV effect */
    private boolean addActor(MVEffect effect, Actor actor) {
        // Registers the actor under the effect's id and always reports success, so callers may
        // return this value directly.
        MVTexture texture = new MVTexture();
        texture.eid = effect.eid;
        texture.actor = actor;
        texturepool.add(texture);
        return true;
    }

    private void addAnimation(MVAnimation animation, ActorGroup actorGroup, TextureProvider textureProvider, SceneOptions scene) {
        // Tracks are laid out at full scene size with no forced blend mode and `hp` false.
        addAnimation(animation, actorGroup, textureProvider, null, scene.width, scene.height, false);
    }

    private void addAnimation(MVAnimation animation, ActorGroup actorGroup, TextureProvider textureProvider, MaterialBlendMode blendMode, int width, int height, boolean hp) {
        // Each track becomes its own child group of `actorGroup`, added in the order the track
        // list gives.
        String[] tracks = animation.getTrackList();
        for (String key : tracks) {
            MVAnimation.Track track = animation.getTrack(key);
            addAnimationTrack(track, actorGroup, textureProvider, blendMode, width, height, hp);
        }
    }

    /** Add an animation effect */
    private boolean addAnimation(MVEffect effect, SceneOptions scene) {
        boolean result = true;
        if (effect.info == null || effect.info.animation == null) {
            result = false;
            Log.e(TAG, "missing animation data: " + effect.eid);
        } else {
            MVAnimation animation = findMVAnimationByName(effect.info.animation);
            if (animation == null) {
                result = false;
                Log.e(TAG, "animation not found: " + effect.info.animation);
            } else {

                // The first source's actor is the content to animate.
                Actor actor = findMVTextureById(effect.src[0].eid).actor;
                // An animation that is trivial at the template's size adds nothing visible, so the
                // source actor is registered as is with no extra render step.
                if (animation.isTrivial(_Template.width, _Template.height)) {

                    addActor(effect, actor);
                } else {
                    // Capturing renders the source into a layer that the animation tracks can then
                    // sample as a texture.
                    ActorGroup actorGroup0 = capture(actor, scene);
                    //绑定到纹理
                    ShaderLayer captureLayer = actorGroup0.lastLayer();
                    ActorGroup actorGroup1 = new ActorGroup();
                    actorGroup1.setSize(scene.width, scene.height);
                    actorGroup1.addChild(actorGroup0);

                    // The provider names the captured group and its last layer, so every track
                    // draws from that one rendered frame.
                    addAnimation(animation, actorGroup1, new ActorTextureProvider(actorGroup0.getName(), captureLayer.name), scene);

                    result = addActor(effect, actorGroup1);
                }
            }
        }
        return result;
    }

    private void addAnimationTrack(MVAnimation.Track track, ActorGroup actorGroup, TextureProvider textureProvider, MaterialBlendMode blendMode, int width, int height, boolean hp) {
        // Each track gets a group limited to the track's in and out points, so it is shown only
        // during that span.
        ActorGroup actorGroup0 = new ActorGroup();
        actorGroup0.inPoint = track.inPoint;
        actorGroup0.outPoint = track.outPoint;
        actorGroup0.setSize(width, height);

        if (track.filter != null) {
            MVFilter filter = findMVFilterByName(track.filter);
            // An unknown filter is only logged, and the track then draws the unfiltered texture.
            if (filter == null) {
                Log.e(TAG, "filter not found: " + track.filter);
            } else {
                TextureProvider[] src = new TextureProvider[1];
                src[0] = textureProvider;

                actorGroup0.addPass(addShaderPass(src, filter));

                // Renders the filtered result into a layer and points the blit below at it instead
                // of the raw input.
                ShaderLayer filterLayer = actorGroup0.capture(width, height);
                textureProvider = new ActorTextureProvider(actorGroup0, filterLayer);
            }
        }

        // A new pass is needed here so the blit runs after any filter pass added above.
        ShaderPass shaderPass = actorGroup0.addPass();

        if (track.translucent) {
            shaderPass.addDefinition("TRANSLUCENT", 1);
            // An explicit blend mode from the caller, such as the text path's associated alpha, is
            // kept even for translucent tracks.
            if (blendMode == null) {
                //C=S*alpha+D*(1-alpha)
                blendMode = MaterialBlendMode.UNASSOCIATED_ALPHA;
            }
        }

        shaderPass.addVertexShader("AnimatedBlit.vsh");
        shaderPass.addFragmentShader("Blit.fsh");
        shaderPass.addTexture(makeTextureName(0), textureProvider);
        // The track computes its own geometry for the given size; `hp` is true only on the text
        // path.
        shaderPass.geometry = track.getGeometry(width, height, hp);
        shaderPass.blendMode = blendMode;

        actorGroup.addChild(actorGroup0);
    }

    private boolean addBlendAdd(MVEffect effect, SceneOptions scene) {
        boolean result = true;
        MVEffect[] src = effect.src;
        // Additive blending needs exactly two inputs; any other count fails the effect, which ends
        // `wrap`.
        if (src.length != 2) {
            result = false;
        } else {
            Actor actor0 = findMVTextureById(src[0].eid).actor;
            Actor actor1 = findMVTextureById(src[1].eid).actor;

            //如果是视频，按照AddColorColor特殊处理
            if (actor1 instanceof VideoView) {
                // With a video as the second input, the video is drawn with ADD blending over the
                // first input instead of running a shader pass.
                VideoView videoScene = (VideoView) actor1;
                ActorGroup screen = blend(actor0, scene);
                videoScene.blendMode = MaterialBlendMode.ADD;
                screen.addChild(videoScene);

                result = addActor(effect, screen);
            } else {
                // A non-video second input goes through the generic filter path; "AddColorColor"
                // maps to "BlendAdd.fsh".
                result = addFilter(effect, scene);
            }
        }
        return result;
    }

    private boolean addEffect(SceneWriter writer, MVEffect effect, SceneOptions scene) {
        boolean result;
        MVEffect[] srcs = effect.src;
        // An effect with no sources is a leaf that supplies a video or the main actor.
        if (srcs.length == 0) {
            result = addVideo(effect, scene);
        } else {
            // A name not matched here, such as "Overlay" or "QingXin", is looked up as a filter in
            // the template.
            String filterName = effect.filterName;
            if ("Animation".equals(filterName)) {
                result = addAnimation(effect, scene);
            } else if ("Text".equals(filterName)) {
                result = addText(writer, effect, scene);
            } else if ("AddColorColor".equals(filterName)) {
                result = addBlendAdd(effect, scene);
            } else if ("Freeze".equals(filterName)) {
                result = addFreeze(effect, scene);
            } else {
                result = addFilter(effect, scene);
            }
        }
        return result;
    }

    /** Add a filter effect */
    private boolean addFilter(MVEffect effect, SceneOptions scene) {
        boolean result = true;

        MVFilter filter = findMVFilterByName(effect.filterName);
        if (filter == null) {
            result = false;
            Log.e(TAG, "filter not found: " + effect.filterName);
        } else {
            MVEffect[] srcs = effect.src;
            if (srcs == null || srcs.length == 0) {
                result = false;
                Log.e(TAG, "filter effect without any input: " + effect.eid);
            } else {
                // The container holds every captured source as a child and runs the filter pass
                // over their layers.
                ActorGroup actorGroup0 = new ActorGroup();
                actorGroup0.setSize(scene.width, scene.height);
                // The provider order follows `srcs`, so source 0 is bound to "sTexture" and source
                // 1 to "inputImageTexture2".
                actorGroup0.addPass(addShaderPass(capture(actorGroup0, srcs, scene), filter));

                result = addActor(effect, actorGroup0);
            }
        }
        return result;
    }

    private boolean addFreeze(MVEffect effect, SceneOptions scene) {
        boolean result = true;
        if (effect.info == null || effect.info.freeze == null) {
            result = false;
            Log.e(TAG, "missing freeze data: " + effect.eid);
        } else {
            MVFreeze freeze = findMVFreezeByName(effect.info.freeze);
            if (freeze == null) {
                result = false;
                Log.e(TAG, "animation not found: " + effect.info.freeze);
            } else {

                // The source actor is wrapped unchanged, and only its timing is remapped by the
                // freeze definition.
                Actor actor = findMVTextureById(effect.src[0].eid).actor;
                ActorGroup actorGroup = new ActorGroup();
                actorGroup.setSize(scene.width, scene.height);
                actorGroup.addChild(actor);
                actorGroup.setTimeRemmaper(freeze.getTimeRemapper());
                result = addActor(effect, actorGroup);
            }
        }
        return result;
    }

    private ShaderPass addShaderPass(TextureProvider[] textures, MVFilter filter) {
        ShaderPass pass = new ShaderPass();

        //注册src[x]的纹理和纹理模式
        for (int i = 0; i < textures.length; i++) {
            // Input textures take the first slots, in source order.
            pass.addTexture(makeTextureName(i), textures[i]);
        }
        //注册filter带的纹理
        if (filter.images != null) {
            // Filter images continue the numbering after the inputs; with 2 inputs and 1 image the
            // image becomes "inputImageTexture3".
            for (int i = 0; i < filter.images.length; i++) {
                String image = filter.images[i];
                if (TextUtils.isEmpty(image)) {
                    Log.e(TAG, "filter src image is empty");
                } else {
                    // An empty image is skipped but still uses up its index, so the later images
                    // keep their slot names.
                    pass.addTexture(makeTextureName(i + textures.length), resolve(image));
                }
            }
        }
        // "VERT_TRANSFORM" is enabled for every filter pass built here.
        pass.addDefinition("VERT_TRANSFORM", 1);
        //解析顶点shader资源
        pass.addVertexShader(resolveVertexShader(filter));
        //解析片元shade资源
        URI base = _ResolvePrivateShader ? _Template.getURI() : null;
        // The template URI is passed as a base only when private shaders are enabled; with a null
        // base an unmapped filter falls back to the plain blit.
        pass.addFragmentShader(resolveFragmentShader(base, filter));
        return pass;
    }

    private boolean addText(SceneWriter writer, MVEffect effect, SceneOptions scene) {
        boolean result = true;
        if (effect.info == null) {
            result = false;
        } else {
            String animationName = effect.info.animation;
            MVAnimation animation = findMVAnimationByName(animationName);
            if (animation == null) {
                result = false;
                Log.e(TAG, "animation not found: " + animationName);
            } else {
                Actor actor = findMVTextureById(effect.src[0].eid).actor;
                // Text size is given in template pixels and scaled to the scene; see
                // `getScaledWidth`.
                int width = getScaledWidth(effect.info.textWidth, scene);
                int height = getScaledHeight(effect.info.textHeight, scene);

                String imageURI = null;
                // An image item is fetched as a file by the client and written out at the scaled
                // size; it can be cut round.
                if (effect.info.isImage()) {

                    String format = effect.info.serverParam;
                    String defaultValue = effect.info.picture;
                    boolean circle = effect.info.round;
                    String filePath = _Factory.getClient().getImage(format, defaultValue);
                    if (filePath != null) {
                        // The image is named after the effect id, for example "MVImage7" for eid
                        // 7.
                        imageURI = writer.writeImage(filePath, String.format("MVImage%d", effect.eid), width, height, circle);
                    } else {
                        Log.e(TAG, "failed to resolve image: " + format + ", default: " + defaultValue);
                    }
                } else {
                    // A text item takes its string from the client by server parameter, with the
                    // template text passed alongside.
                    Text text = new Text();
                    text.textColor = fromRGBA(effect.info.textColor);
                    text.text = _Factory.getClient().getParameter(effect.info.serverParam, effect.info.text);
                    text.textAlignment = effect.info.textAlign;
                    imageURI = _Factory.writeTextLineImage(writer, String.format("MVText%d", effect.eid), text, null, width, height);
                }

                // A failed image or text write fails the effect, which stops `wrap` and returns
                // the unwrapped main actor.
                if (imageURI == null) {
                    result = false;
                } else {
                    ActorGroup blend = blend(actor, scene);
                    // The text image is drawn with associated alpha over the source, at the scaled
                    // text size, using the animation's tracks.
                    addAnimation(animation, blend, new ImageTextureProvider(imageURI), MaterialBlendMode.ASSOCIATED_ALPHA, width, height, true);
                    result = addActor(effect, blend);
                }
            }
        }
        return result;
    }

    /** Add a video actor */
    private boolean addVideo(MVEffect effect, SceneOptions scene) {
        boolean result = true;

        if (effect.video == null) {
            result = false;
            Log.e(TAG, "MVEffect with empty src: " + effect.eid);
        } else {
            // The reserved name "main" reuses the group passed to `wrap` rather than loading a
            // video.
            if ("main".equals(effect.video)) {
                //主动画直接作为该effect的actor
                addActor(effect, _MainActor);
            } else {

                // Other names are paths resolved against the template URI, played from time 0 at
                // scene size.
                VideoView videoScene = new VideoView();
                videoScene.src = resolve(effect.video);
                videoScene.inPoint = 0f;
                videoScene.setSize(scene.width, scene.height);

                result = addActor(effect, videoScene);
            }
        }

        return result;
    }

    private ActorGroup blend(Actor actor, SceneOptions scene) {
        ActorGroup actorGroup0;
        // A bare group with no layers or passes can take more children without changing how it
        // already renders, so it is reused; anything else gets a fresh container.
        if (actor instanceof ActorGroup
                && !((ActorGroup) actor).hasLayer()
                && !((ActorGroup) actor).hasPass()) {
            actorGroup0 = (ActorGroup) actor;
        } else {
            actorGroup0 = new ActorGroup();
            actorGroup0.setSize(scene.width, scene.height);
            actorGroup0.addChild(actor);
        }
        return actorGroup0;
    }

    private ActorGroup capture(Actor actor, SceneOptions scene) {
        ActorGroup actorGroup;
        // Any group is reused as the container, so the capture layer is added to that same group.
        if (actor instanceof ActorGroup) {
            //透传
            actorGroup = (ActorGroup) actor;
        } else {
            //创建容纳者
            actorGroup = new ActorGroup();
            actorGroup.setSize(scene.width, scene.height);
            actorGroup.addChild(actor);
        }

        // Adds a scene-sized capture layer; callers read it back with `lastLayer()`.
        actorGroup.capture(scene.width, scene.height);

        return actorGroup;
    }

    private TextureProvider[] capture(ActorGroup container, MVEffect[] effects, SceneOptions scene) {
        // Entry i captures source i, and each captured group becomes a child of `container` so it
        // renders inside it.
        TextureProvider[] providers = new TextureProvider[effects.length];
        for (int i = 0; i < providers.length; ++i) {
            Actor actor = findMVTextureById(effects[i].eid).actor;
            ActorGroup actorGroup = capture(actor, scene);
            ShaderLayer captureLayer = actorGroup.lastLayer();
            providers[i] = new ActorTextureProvider(actorGroup, captureLayer);
            container.addChild(actorGroup);
        }
        return providers;
    }

    private MVAnimation findMVAnimationByName(String name) {
        ArrayList<MVAnimation> animations = _Template.animations;

        for (int i = 0; i < animations.size(); i++) {
            if (animations.get(i).name.equals(name)) {
                return animations.get(i);
            }
        }
        return null;
    }

    private MVFilter findMVFilterByName(String name) {
        for (MVFilter filter : _Template.filters) {
            if (filter.name.equals(name))
                return filter;
        }
        return null;
    }

    private MVFreeze findMVFreezeByName(String name) {
        ArrayList<MVFreeze> freezes = _Template.freeze;

        for (int i = 0; i < freezes.size(); i++) {
            if (freezes.get(i).name.equals(name)) {
                return freezes.get(i);
            }
        }

        return null;
    }

    private MVTexture findMVTextureById(int eid) {
        // Linear search over the pool; a missing id yields null.
        for (MVTexture texture : texturepool) {
            if (texture.eid == eid) {
                return texture;
            }
        }
        return null;
    }

    private static int fromRGBA(long color) {
        // The long is laid out as RRGGBBAA: 0xFF0000FF gives alpha 0xFF from the low byte, red
        // 0xFF from bits 24 to 31, and green and blue 0.
        return Color.argb((int) (color >> 0) & 0xFF,
                //red
                (int) (color >> 24) & 0xFF,
                (int) (color >> 16) & 0xFF,
                (int) (color >> 8) & 0xFF);
    }

    private static String getCanonicalFilterName(MVFilter filter) {
        Matcher matcher = FILTER_NAME_PAT.matcher(filter.name);
        // A name the pattern does not match is kept whole, so it finds no mapped shader.
        if (!matcher.matches()) {
            Log.e(TAG, "invalid filter name: " + filter.name);
            return filter.name;
        }
        return matcher.group(1);
    }

    private int getScaledHeight(int value, SceneOptions scene) {
        // The multiplication comes before the division, so the truncation happens only once; see
        // `getScaledWidth`.
        return scene.height * value / _Template.height;
    }

    private int getScaledWidth(int value, SceneOptions scene) {
        // Maps a template-space width to the scene: value 200 with template width 480 and scene
        // width 720 gives 720*200/480 = 300.
        return scene.width * value / _Template.width;
    }

    // 0号纹理为sTexture，其余为inputImageTexture(index + 1)
    private static String makeTextureName(int index) {
        return index == 0 ? "sTexture" : "inputImageTexture" + (index + 1);
    }

    private String resolve(String uri) {
        // Relative paths resolve against the template's own URI, so template assets are found next
        // to the template.
        return URIUtils.resolve(_Template.getURI(), uri).toString();
    }

    private static String resolveFragmentShader(URI base, MVFilter filter) {
        String name = getCanonicalFilterName(filter);
        String file = FRAGMENT_SHADER_MAP.get(name);
        if (file != null) {
            file = SHADER_BASE_URL + file;
        }

        if (file == null) {
            Log.e(TAG, "fragment shader mapping not found: " + filter.name + " -> " + name);
            // With a base, the shader is loaded as "<name>.fsh" beside the template; without one,
            // the plain blit shader is used.
            if (base != null)
                file = base.resolve(name + ".fsh").toString();
            else
                file = SHADER_BASE_URL + "Blit.fsh";
        }

        return file;
    }

    private static String resolveVertexShader(MVFilter filter) {
        String name = getCanonicalFilterName(filter);
        String file = VERTEX_SHADER_MAP.get(name);

        if (file == null)
            Log.e(TAG, "vertex shader not found: " + filter.name + " -> " + name);

        // The bare file name is returned, for both mapped names and the fallback.
        return file != null ? file : "Blit.vsh";
    }

    /**
     * This is read only while shader passes are built, so it must be set before `wrap` to have any
     * effect.
     */
    public void setResolvePrivateShader(boolean resolve) {
        _ResolvePrivateShader = resolve;
    }

    /**
     * Wrap the main actor in the MV template.
     */
    public ActorGroup wrap(SceneWriter writer, ActorGroup main, SceneOptions scene) {
        //重置纹理池
        texturepool.clear();

        // Must be set before the loop so that a "main" video effect can register it.
        _MainActor = main;

        for (MVEffect effect : _Template.effects) {

            // The first failing effect ends the build; the main group passed in is returned
            // instead of a partial result.
            if (!addEffect(writer, effect, scene)) {
                //effect创建失败后直接跳过后续的所有创建
                return main;
            }
        }
        //最后一个effect的actor即为结果
        return (ActorGroup) texturepool.get(texturepool.size() - 1).actor;
    }
}
