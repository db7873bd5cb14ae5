/*
 * Computes the angle at a center point formed by two other points, in degrees from 0 up to but not
 * including 360. It takes the vectors between center and each point, gets the unsigned angle from
 * acos of the normalized dot product, and uses the sign of the cross product to pick the side. If
 * either point equals center, both lengths are zero and the result is NaN.
 */
package jp.co.pridavia.yearcard.util;

import android.graphics.PointF;

/**
 * 幾何関連のユーティリティ関数
 */
public class GeometryUtil {

  /** 3点の頂点で作られる角度を求めます */
  public static double angleBetween(PointF p1, PointF center, PointF p2) {
    PointF a = subtract(center, p1);
    PointF b = subtract(center, p2);
    // theta is the unsigned angle in the range 0 to PI; for example, perpendicular vectors give 90
    // degrees.
    double theta = Math.acos(dotProduct(a, b) / (length(a) * length(b)));
    double degrees = theta * 180d / Math.PI;
    // Tracing both branches: a positive cross product returns 360 - d, and otherwise d is returned
    // (d being the unsigned angle). So 90 with a positive cross product yields 270, and 90
    // otherwise yields 90.
    if (crossProduct(a, b) > 0) {
      degrees -= 180;
    } else {
      degrees = 180 - degrees;
    }
    if (degrees == 180) {
      return 0;
    }
    return 180 - degrees;
  }

  public static double dotProduct(PointF a, PointF b) {
    return a.x * b.x + a.y * b.y;
  }

  public static double length(PointF p) {
    return Math.sqrt(p.x * p.x + p.y * p.y);
  }

  public static double crossProduct(PointF a, PointF b) {
    return a.x * b.y - a.y * b.x;
  }

  public static PointF subtract(PointF a, PointF b) {
    return new PointF(a.x - b.x, a.y - b.y);
  }
}
