/*
 * Renders a 32x32 angled head from a 64x32 or 64x64 skin by ray-casting a base cube of half-size 4
 * and a hat cube of half-size 4.5. render() produces the image. The private constructor then
 * derives an opaque-pixel list and a 12x12 bilinear minimap icon, which icon() shares.
 */
package sk.dalsalio.hud.avatar;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import sk.dalsalio.minimap.map.icon.MinimapIcon;

/** Small CPU render of a skin's head from its front, side and top 8x8 layers, including the hat overlay. */
public final class SkinHead {
    public static final int SIZE = 32;
    public static final double MAP_SIZE = 12.0;
    /**
     * Each head pixel spans 12/32 = 0.375 map units.
     */
    public static final double CELL = MAP_SIZE / SIZE;
    public record Pixel(int x, int y, int rgb) {}
    private final BufferedImage image; private final List<Pixel> pixels; private final MinimapIcon fallback;
    private SkinHead(BufferedImage image) {
        this.image=image; ArrayList<Pixel> visible=new ArrayList<>();
        // Pixels with alpha of at least 128 count as visible; their alpha is dropped.
        for(int y=0;y<SIZE;y++) for(int x=0;x<SIZE;x++){int p=image.getRGB(x,y); if((p>>>24)>=128) visible.add(new Pixel(x,y,p&0xffffff));}
        pixels=List.copyOf(visible);
        BufferedImage map=new BufferedImage(12,12,BufferedImage.TYPE_INT_ARGB); java.awt.Graphics2D g=map.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR); g.drawImage(image,0,0,12,12,null); g.dispose();
        fallback=MinimapIcon.fromBufferedImage("__skin_head",map);
    }
    public List<Pixel> pixels(){ return pixels; }
    public int[] rgba(){ return image.getRGB(0,0,SIZE,SIZE,null,0,SIZE); }
    /**
     * Builds a fresh copy from rgba(), so callers cannot alter the stored image.
     */
    public BufferedImage image(){ BufferedImage copy=new BufferedImage(SIZE,SIZE,BufferedImage.TYPE_INT_ARGB); copy.setRGB(0,0,SIZE,SIZE,rgba(),0,SIZE); return copy; }
    /** Creates an icon with the given id that shares the pre-scaled head pixels. */
    public MinimapIcon icon(String id){ return new MinimapIcon(id,fallback.data(),fallback.width(),fallback.height()); }

    /** Ray-casts an angled view of the head and hat boxes with 2x2 supersampling per pixel. */
    public static SkinHead render(BufferedImage skin) {
        if (skin.getWidth()!=64 || skin.getHeight()!=32 && skin.getHeight()!=64) throw new IllegalArgumentException("Expected vanilla skin");
        BufferedImage out=new BufferedImage(SIZE,SIZE,BufferedImage.TYPE_INT_ARGB);
        // light is the ray direction and right is horizontal and perpendicular to it. up is light
        // × right, which is unit length because the other two are perpendicular unit vectors.
        double[] light=unit(new double[]{.62,.48,1.0}), right=unit(new double[]{light[2],0.0,-light[0]}),
            up={light[1]*right[2],light[2]*right[0]-light[0]*right[2],-light[1]*right[0]};
        for(int y=0;y<SIZE;y++) for(int x=0;x<SIZE;x++){
            double outAlpha=0,outR=0,outG=0,outB=0;
            for(int sy=0;sy<2;sy++) for(int sx=0;sx<2;sx++){
                // Four sub-samples at offsets .25 and .75 map 32 pixels onto 13.2 units centred at
                // 16. For example, x=0, sx=0 gives (0.25-16)*13.2/32 ≈ -6.50.
                double px=(x+(sx+.5)/2-16)*13.2/SIZE, py=(16-y-(sy+.5)/2)*13.2/SIZE;
                // Starts 30 units along light; sample() then walks back along -light toward the
                // cube.
                double[] origin={right[0]*px+up[0]*py+light[0]*30, right[1]*px+up[1]*py+light[1]*30, right[2]*px+up[2]*py+light[2]*30};
                int baseArgb=sample(skin,origin,light,4,false), top=sample(skin,origin,light,4.5,true);
                // Composites the hat over the base and accumulates premultiplied colour across the
                // four sub-samples.
                double a=(top>>>24)/255.0, b=(baseArgb>>>24)/255.0;
                outAlpha += a + b*(1-a);
                outR += ((top>>16)&255)*a + ((baseArgb>>16)&255)*b*(1-a);
                outG += ((top>>8)&255)*a + ((baseArgb>>8)&255)*b*(1-a);
                outB += (top&255)*a + (baseArgb&255)*b*(1-a);
            }
            // Alpha is averaged over 4 sub-samples, and dividing by the summed alpha
            // un-premultiplies the colour.
            if (outAlpha > 0) out.setRGB(x,y,((int)Math.round(outAlpha*255/4)<<24)|((int)Math.round(outR/outAlpha)<<16)|
                ((int)Math.round(outG/outAlpha)<<8)|(int)Math.round(outB/outAlpha));
        }
        return new SkinHead(out);
    }
    private static double[] unit(double[] v){ double l=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]); return new double[]{v[0]/l,v[1]/l,v[2]/l}; }
    /**
     * Slab test against an axis-aligned cube of half-size dim at the origin. The last plane
     * entered is the visible face. Since every light component is positive, only the +x, +y and +z
     * faces can be hit.
     */
    private static int sample(BufferedImage skin,double[] p,double[] l,double dim,boolean hat){
        double enter=-Double.MAX_VALUE, exit=Double.MAX_VALUE; int face=0;
        for(int axis=0;axis<3;axis++){
            double a=(p[axis]-dim)/l[axis], b=(p[axis]+dim)/l[axis];
            if(a>enter){ enter=a; face=axis; } exit=Math.min(exit,b);
        }
        // A miss returns fully transparent.
        if(enter>exit) return 0;
        double[] h={p[0]-enter*l[0],p[1]-enter*l[1],p[2]-enter*l[2]};
        double du,dv,shade; int ox,oy;
        // The front face maps from (8,8) with shade .96 and the +x side from (16,8) with shade
        // .74. Texel indices are clamped to 0..7.
        if(face==2){du=h[0]/dim*.5+.5;dv=.5-h[1]/dim*.5;ox=8;oy=8;shade=.96;}
        else if(face==0){du=.5-h[2]/dim*.5;dv=.5-h[1]/dim*.5;ox=16;oy=8;shade=.74;}
        /* Top face. */
        else {du=h[0]/dim*.5+.5;dv=h[2]/dim*.5+.5;ox=8;oy=0;shade=1;}
        // The hat layer sits 32 columns to the right of the base layer.
        int texel=skin.getRGB(ox+(hat?32:0)+Math.max(0,Math.min(7,(int)(du*8))),oy+Math.max(0,Math.min(7,(int)(dv*8))));
        // The base layer is forced opaque, while the hat keeps its texture alpha.
        int alpha=hat?(texel>>>24):255;
        return (alpha<<24)|((int)Math.round(((texel>>16)&255)*shade)<<16)|((int)Math.round(((texel>>8)&255)*shade)<<8)|(int)Math.round((texel&255)*shade);
    }
}
