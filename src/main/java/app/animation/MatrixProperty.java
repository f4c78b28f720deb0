/*
 * Property that reads and writes an ImageView's image matrix, so that matrix can be driven by
 * property-based animation.
 */
package app.animation;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public final class MatrixProperty extends Property {
   public final Matrix matrix = new Matrix();

   public MatrixProperty() {
      super(Matrix.class, "imageMatrixProperty");
   }

   @Override
   public final Object get(Object imgView) {
      ImageView imageView = (ImageView) imgView;
      // Every get call reuses this one Matrix, so a returned value changes on the next get; a
      // caller must copy it to keep it.
      final Matrix matrixHolder = matrix;
      matrixHolder.set(imageView.getImageMatrix());
      return matrixHolder;
   }

   @Override
   public final void set(Object imgView, Object matrix) {
      ((ImageView) imgView).setImageMatrix((Matrix) matrix);
   }
}
