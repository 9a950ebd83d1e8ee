/*
 * Holds a multivariate key's dimension, two coefficient matrices and a constant vector, for use
 * through the KeySpec interface.
 */
package multivariate;

import java.security.spec.KeySpec;

public class MultivariateKeySpec implements KeySpec {
  
  private short[][] coefficientsA;
  private short[][] coefficientsB;
  private short[] constants;
  private int dimension;
  
  /**
   * The arrays are stored as given, and the getters return those same objects. n is not checked
   * against the array sizes.
   */
  public MultivariateKeySpec(int n, short[][] A, short[][] B, short[] bC) {
    dimension = n;
    coefficientsA = A;
    coefficientsB = B;
    constants = bC;
  }
  
  public short[][] getCoefficientsA() {
    return coefficientsA;
  }
  
  public short[] getConstants() {
    return constants;
  }
  
  public short[][] getCoefficientsB() {
    return coefficientsB;
  }
  
  public int getDimension() {
    return dimension;
  }
}
