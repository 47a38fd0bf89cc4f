/**
 * Fixed-point trigonometry with 16 fractional bits (FIXED_ONE is 1.0): mul and div scale products
 * and quotients through a long, and sin and atan read 64-entry quarter-range tables. sin reduces
 * any angle into (-PI, PI), folds it into the first quarter and applies the sign; cos is sin
 * shifted by HALF_PI. atan uses atan(x) = HALF_PI - atan(1/x) for values above 1 so it can use the
 * same table, and atan2 adds or subtracts PI depending on the quadrant. For example, mul(2.0, 3.0)
 * is 6.0 and div(1.0, 2.0) is 0.5, that is (65536 << 32) / 131072 >> 16 = 32768.
 */
public class Trig {
  
   public static int HALF_PI = 102944; 
   public static int TWO_PI = 411775; 
   public static int PI = 205887; 
 
   public static int FIXED_ONE = 1 << 16;
   private static int TABLE_SIZE = 1 << 6; 
   private static int TABLE_STEP = TABLE_SIZE << 16;
   
   private static int[] SIN_TABLE = {
         0, 1608, 3215, 4821, 6423, 8022, 9616, 11204,
         12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586,
         25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061,
         36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189,
         46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 
         54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 
         60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 
         64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
   // specifically, 實做 (1 << 16) * sin(i / TABLE_SIZE * PI / 2)   where i is the index

   // (1 << 16) * atan(i / TABLE_SIZE)
   private static int[] ATAN_TABLE = {
         0, 1023, 2047, 3069, 4090, 5109, 6126, 7139, 8149, 9155,
         10157, 11155, 12146, 13133, 14113, 15087, 16054, 17015, 17967, 18912, 
         19849, 20778, 21698, 22610, 23512, 24405, 25289, 26163, 27027, 27882, 
         28726, 29561, 30385, 31199, 32003, 32796, 33579, 34352, 35114, 35866, 
         36608, 37339, 38060, 38771, 39471, 40161, 40841, 41512, 42172, 42822, 
         43463, 44094, 44716, 45328, 45931, 46524, 47109, 47684, 48251, 48809, 
         49358, 49899, 50431, 50955};
   
   //        (x * y) / 65536   
   public static int mul(int x, int y) {
      return (int) ((((long) x) * y) >> 16);
   }
   //        (x * 65536) / y  
   public static int div(int x, int y) {
      return (int) (( (((long)x)<<32) / y ) >> 16);
   }
   //  s(angle) = -s(-angle) for angle < 0
   public static int sin(int angle) {
      while (angle >= PI) angle -= TWO_PI; // 把角度移到 -PI, PI 之間
      while (angle <= -PI) angle += TWO_PI;
      
      if (angle >= HALF_PI) angle = PI - angle;
      if (angle <= -HALF_PI) angle = -PI - angle;
      
      if (angle < 0) {
         int index = div(mul(-angle, TABLE_STEP), HALF_PI);
         return -SIN_TABLE[index >> 16];
      }
      int index = div(mul(angle, TABLE_STEP), HALF_PI);
      return SIN_TABLE[index >> 16];
   }
   //c(t) = s(t + PI/2) = s(PI/2 - angle)
   public static int cos(int angle) {
      return sin(HALF_PI - angle);
   }
   //range: [-HALF_PI, HALF_PI]
   public static int atan(int val) {
      try {
         boolean minus = false;
         int result = 0;
         if (val < 0) {
            minus = true;
            val = -val;
         }
         if (val <= FIXED_ONE) {
            int tVal = mul(val, TABLE_STEP);
            if ((tVal >> 16) == TABLE_SIZE) {
               result = HALF_PI / 2;
            } else {
               result = ATAN_TABLE[tVal >> 16];
            }
         } else {
            int tVal = mul(div(FIXED_ONE, val), TABLE_STEP);
            result = HALF_PI - ATAN_TABLE[tVal >> 16];
         }
      
         if (minus) {
            return -result;
         } else {
            return result;
         }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
      }
      return 0;
   }  
   //range:(-PI, PI]

   public static int atan2(int opp, int adj) {
      if ((adj < 0 ? -adj : adj) < 3) {
         return (opp > 0 ? 1 : -1) * HALF_PI;
      }
      int atan = atan(div(opp, adj));
      if (opp >= 0) {
         if (adj > 0) {
            return atan;
         } else {
            return PI + atan;
         }
      } else {
         if (adj > 0) {
            return atan;
         } else {
            return atan - PI;
         }
      }
   }
}
