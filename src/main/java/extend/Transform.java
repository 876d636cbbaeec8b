/*
 * Keeps a 2D affine matrix as scale, skew and translate terms and maps screen points back through
 * its inverse for hit testing. stateCode caches which terms are active as bits, 1 for translation,
 * 2 for scale and 4 for skew, and every method switches on it, so each change must leave it
 * matching the terms. typeCode is 0 for identity, 1 for translation only and -1 otherwise.
 */
package extend;

public class Transform {
   private int typeCode;
   private int stateCode;
   private double translateY;
   private double translateX;
   private double scaleY = 1.0;
   private double scaleX = 1.0;
   private double skewY;
   private double skewX;

   private void updateState() {
      // Rebuilds both codes from the terms after arbitrary changes such as rotate; with skew
      // present, scale counts unless both scale terms are zero, which gives 4 or 5.
      if(this.skewX == 0.0 && this.skewY == 0.0) {
         if(this.scaleX == 1.0 && this.scaleY == 1.0) {
            if(this.translateX == 0.0 && this.translateY == 0.0) {
               this.stateCode = 0;
               this.typeCode = 0;
            } else {
               this.stateCode = 1;
               this.typeCode = 1;
            }
         } else if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = 2;
            this.typeCode = -1;
         } else {
            this.stateCode = 3;
            this.typeCode = -1;
         }
      } else if(this.scaleX == 0.0 && this.scaleY == 0.0) {
         if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = 4;
            this.typeCode = -1;
         } else {
            this.stateCode = 5;
            this.typeCode = -1;
         }
      } else if(this.translateX == 0.0 && this.translateY == 0.0) {
         this.stateCode = 6;
         this.typeCode = -1;
      } else {
         this.stateCode = 7;
         this.typeCode = -1;
      }

   }

   private void throwInvalidState() {
      throw new InternalError("Missing case in transform state switch");
   }

   // maps a point through the inverse of this transform
   public Point transformPoint(Point src, Point dst) {
      // Translation is taken out first, then the matrix inverted: with scale 2,2 and translation
      // 10,10 (state 3), point 30,50 becomes 20,40 and then 10,20.
      double xx = src.x;
      double yy = src.y;
      double det;
      switch(this.stateCode) {
      case 0:
         dst.set(xx, yy);
         break;
      case 1:
         dst.set(xx - this.translateX, yy - this.translateY);
         break;
      case 2:
      case 3:
         if(this.stateCode == 3) {
            xx -= this.translateX;
            yy -= this.translateY;
         }

         if(this.scaleX != 0.0 && this.scaleY != 0.0) {
            dst.set(xx / this.scaleX, yy / this.scaleY);
            break;
         }

         throw new RuntimeException("Determinant is 0");
      case 4:
      case 5:
         if(this.stateCode == 5) {
            xx -= this.translateX;
            yy -= this.translateY;
         }

         if(this.skewX != 0.0 && this.skewY != 0.0) {
            // With no scale the matrix swaps axes, so the inverse swaps them back, dividing by the
            // opposite skew.
            dst.set(yy / this.skewY, xx / this.skewX);
            break;
         }

         throw new RuntimeException("Determinant is 0");
      case 6:
      case 7:
         if(this.stateCode == 7) {
            xx -= this.translateX;
            yy -= this.translateY;
         }

         // General 2x2 inverse; a determinant at or below Double.MIN_VALUE in magnitude throws.
         det = this.scaleX * this.scaleY - this.skewX * this.skewY;
         if(Math.abs(det) <= Double.MIN_VALUE) {
            throw new RuntimeException("Determinant is " + det);
         }

         dst.set((this.scaleY * xx - this.skewX * yy) / det, (yy * this.scaleX - xx * this.skewY) / det);
         break;
      default:
         this.throwInvalidState();
      }

      return dst;
   }

   public void setIdentity() {
      this.scaleX = this.scaleY = 1.0;
      this.skewY = this.skewX = this.translateX = this.translateY = 0.0;
      this.stateCode = this.typeCode = 0;
   }

   public void rotate(double angle) {
      double cos = Math.cos(angle);
      // A cosine of exactly 1 leaves the matrix unchanged, so the work is skipped.
      if(cos != 1.0) {
         double sin = Math.sin(angle);
         // All new terms are computed from the old ones before any is stored, since each formula
         // reads two of them.
         double newScaleX = cos * this.scaleX + sin * this.skewX;
         double newSkewX = -sin * this.scaleX + cos * this.skewX;
         double newSkewY = cos * this.skewY + sin * this.scaleY;
         double newScaleY = cos * this.scaleY + -sin * this.skewY;
         this.scaleX = newScaleX;
         this.skewX = newSkewX;
         this.skewY = newSkewY;
         this.scaleY = newScaleY;
         this.updateState();
      }
   }

   public void translate(double tx, double ty) {
      // Translation is applied in the transform's local space: the offset goes through the current
      // scale and skew before it adds to the existing translation, and the translate bit tracks
      // whether the total is non-zero.
      switch(this.stateCode) {
      case 0:
         this.translateX = tx;
         this.translateY = ty;
         if(tx != 0.0 || ty != 0.0) {
            this.stateCode = this.typeCode = 1;
         }
         break;
      case 1:
         this.translateX += tx;
         this.translateY += ty;
         if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = this.typeCode = 0;
         }
         break;
      case 2:
         // State 2 has no previous translation, so the scaled offset replaces it; scale 2,3 and
         // offset 5,5 give 10,15.
         this.translateX = this.scaleX * tx;
         this.translateY = this.scaleY * ty;
         if(this.translateX != 0.0 || this.translateY != 0.0) {
            this.stateCode = 3;
            this.typeCode |= 1;
         }
         break;
      case 3:
         this.translateX = this.scaleX * tx + this.translateX;
         this.translateY = this.scaleY * ty + this.translateY;
         if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = 2;
            if(this.typeCode != -1) {
               --this.typeCode;
            }
         }
         break;
      case 4:
         this.translateX = this.skewX * ty;
         this.translateY = this.skewY * tx;
         if(this.translateX != 0.0 || this.translateY != 0.0) {
            this.stateCode = 5;
            this.typeCode |= 1;
         }
         break;
      case 5:
         this.translateX = this.skewX * ty + this.translateX;
         this.translateY = this.skewY * tx + this.translateY;
         if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = 4;
            if(this.typeCode != -1) {
               --this.typeCode;
            }
         }
         break;
      case 6:
         this.translateX = this.scaleX * tx + this.skewX * ty;
         this.translateY = this.skewY * tx + this.scaleY * ty;
         if(this.translateX != 0.0 || this.translateY != 0.0) {
            this.stateCode = 7;
            this.typeCode |= 1;
         }
         break;
      case 7:
         this.translateX = this.scaleX * tx + this.skewX * ty + this.translateX;
         this.translateY = this.skewY * tx + this.scaleY * ty + this.translateY;
         if(this.translateX == 0.0 && this.translateY == 0.0) {
            this.stateCode = 6;
            if(this.typeCode != -1) {
               --this.typeCode;
            }
         }
         break;
      default:
         this.throwInvalidState();
      }

   }
   
   /**
    * Scaling multiplies the matrix columns: scale terms by sx and sy, skewX by sy and skewY by sx;
    * the codes drop back to identity or translation when the result becomes plain.
    */
   public void scale(double sx, double sy) {
      int identity = 0;
      int state = this.stateCode;
      switch(state) {
      case 0:
      case 1:
         this.scaleX = sx;
         this.scaleY = sy;
         if(sx != 1.0 || sy != 1.0) {
            this.stateCode = state | 2;
            this.typeCode = -1;
         }
         break;
      case 2:
      case 3:
         this.scaleX *= sx;
         this.scaleY *= sy;
         if(this.scaleX == 1.0 && this.scaleY == 1.0) {
            this.typeCode = this.stateCode = state & 1;
            if(this.typeCode != 0) {
               identity = 1;
            }

            this.typeCode = identity;
         } else {
            this.typeCode = -1;
         }
         break;
      default:
         this.throwInvalidState();
      // States 6 and 7 scale their scale terms and then fall through to the skew update shared
      // with 4 and 5.
      case 6:
      case 7:
         this.scaleX *= sx;
         this.scaleY *= sy;
      case 4:
      case 5:
         this.skewX *= sy;
         this.skewY *= sx;
         // Once skew is gone, the state keeps only its translate bit and adds the scale bit when a
         // scale term differs from 1.
         if(this.skewX == 0.0 && this.skewY == 0.0) {
            int newState = state & 1;
            if(this.scaleX == 1.0 && this.scaleY == 1.0) {
               this.typeCode = newState != 0 ? 1 : identity;
            } else {
               newState |= 2;
               this.typeCode = -1;
            }

            this.stateCode = newState;
         }
      }

   }

   public void copyFrom(Transform other) {
      // Copies every term and both codes, so the copy needs no updateState.
      this.scaleX = other.scaleX;
      this.skewY = other.skewY;
      this.skewX = other.skewX;
      this.scaleY = other.scaleY;
      this.translateX = other.translateX;
      this.translateY = other.translateY;
      this.stateCode = other.stateCode;
      this.typeCode = other.typeCode;
   }
}
