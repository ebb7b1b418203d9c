/*
 * Stand-in (stubs/) for the device's OpenGL ES 1.1 driver: it hands out texture names, answers
 * glGetError with GL_NO_ERROR, fills glReadPixels with the clear colour and counts the draw calls
 * per bound texture, with the colour of each texture's last draw. Other calls do nothing.
 */
package javax.microedition.khronos.opengles;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInGL {
    private static final AtomicInteger NEXT_NAME = new AtomicInteger(1);
    private static final Set<Integer> LIVE_TEXTURES = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Integer> DRAWS = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> LAST_COLOR = new ConcurrentHashMap<>();

    private int mBound;
    private int mColor = 0xffffffff;
    private int mClearColor = 0xff000000;

    private StandInGL() {
    }

    /** @return draw calls made so far with the texture bound */
    public static int draws(final int texture) {
        return DRAWS.getOrDefault(texture, 0);
    }

    /** @return the ARGB colour of the texture's last draw, or null */
    public static Integer lastColor(final int texture) {
        return LAST_COLOR.get(texture);
    }

    /** @return the texture names made and not yet deleted */
    public static Set<Integer> liveTextures() {
        return LIVE_TEXTURES;
    }

    public static GL create() {
        final StandInGL state = new StandInGL();
        return (GL) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, args) -> {
                    state.call(method.getName(), args);
                    final Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return 0; // also GL_NO_ERROR
                    }
                    // glIsTexture answers false even for a bound, undeleted texture, unlike GL.
                    return type == boolean.class ? Boolean.FALSE : null;
                });
    }

    private static int argb(final Object[] a) {
        return (channel(a[3]) << 24) | (channel(a[0]) << 16) | (channel(a[1]) << 8) | channel(a[2]);
    }

    private static int channel(final Object value) {
        return Math.round(Math.max(0f, Math.min(1f, (Float) value)) * 255f);
    }

    private void call(final String name, final Object[] a) {
        switch (name) {
            case "glGenTextures":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    final int texture = NEXT_NAME.getAndIncrement();
                    ((int[]) a[1])[(Integer) a[2] + i] = texture;
                    LIVE_TEXTURES.add(texture);
                }
                break;
            case "glDeleteTextures":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    LIVE_TEXTURES.remove(((int[]) a[1])[(Integer) a[2] + i]);
                }
                break;
            case "glBindTexture":
                mBound = (Integer) a[1];
                break;
            case "glColor4f":
                mColor = argb(a);
                break;
            case "glClearColor":
                mClearColor = argb(a);
                break;
            case "glDrawArrays":
            case "glDrawTexiOES":
                DRAWS.merge(mBound, 1, Integer::sum);
                LAST_COLOR.put(mBound, mColor);
                break;
            // Every pixel gets the clear colour, whatever was drawn, and origin, format and type
            // are ignored, unlike GL, which returns the framebuffer's pixels.
            case "glReadPixels":
                final int pixel = Integer.reverseBytes((mClearColor << 8) | (mClearColor >>> 24));
                for (int i = 0; i < (Integer) a[2] * (Integer) a[3]; i++) {
                    ((IntBuffer) a[6]).put(i, pixel); // RGBA bytes, as GL_RGBA with GL_UNSIGNED_BYTE
                }
                break;
            default:
                break;
        }
    }
}
