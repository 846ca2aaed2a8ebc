/*
 * Converts between vector directions, radians and degrees, and clamps numbers to a range.
 */
package braralor.com.utils;

public final class MathUtil {

    /**
     * Returns the direction of (vec_x, vec_y) in (-π, π], as Math.atan2 does: (-1, 1) gives π +
     * atan(-1) = 3π/4, (-1, -1) gives atan(1) - π = -3π/4, and (0, 0) gives 0.
     */
    public static double Radian(double vec_x, double vec_y)
    {
        if(vec_x==0){
            if(vec_y==0) return 0;
            else return vec_y>0?Math.PI/2:-Math.PI/2;
        }else{
            if(vec_x>0){
                return Math.atan(vec_y/vec_x);
            }else if(vec_x<0){
                if(vec_y >= 0)
                    return Math.PI+Math.atan(vec_y/vec_x);
                else
                    return Math.atan(vec_y/vec_x) - Math.PI;
            }else
                return 0;
        }
    }

    public static double Angel(double vec_x, double vec_y){ return Radian(vec_x, vec_y)*180/Math.PI;}
    public static double Angel(double rad)                { return rad*180/Math.PI;}
    public static double Radian(double angel)             { return angel * Math.PI / 180;}

    /**
     * Checks the low bound first, so when l > h any v below l returns l, and any other v above h
     * returns h.
     */
    public static float constrain(float v, float l, float h){
        if (v < l)
            return l;
        else if(v > h)
            return h;
        else
            return v;
    }
    public static double constrain(double v, double l, double h){
        if (v < l)
            return l;
        else if(v > h)
            return h;
        else
            return v;
    }
    public static int constrain(int v, int l, int h){
        if (v < l)
            return l;
        else if(v > h)
            return h;
        else
            return v;
    }
}
