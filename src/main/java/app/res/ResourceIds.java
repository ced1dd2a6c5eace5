package app.res;

public abstract class ResourceIds {
  // Raw resource id
  public static int resId = 2131362435;
}
