/*
 * Holds a fixed set of native ad request options, built through the nested Builder. The builder
 * starts with defaults. Each setter overwrites one field, or two for aspect ratio and custom mute,
 * and returns the builder for chaining. build copies every current value into a new immutable
 * NativeAdOptions through static accessors. Building again later gives a separate snapshot, so
 * changing the builder afterward does not alter options already built, though they share the same
 * VideoOptions reference.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
   private final int adChoicesPlacement;
   private final int customMediaOption;
   private final int imageOrientation;
   private final boolean requestCustomMuteThisAd;
   private final boolean requestMultipleImages;
   private final boolean returnUrlsForImageAssets;
   private final boolean startMuted;
   private final VideoOptions videoOptions;
   private final int mediaAspectRatio;

   /**
    * Package-private, so outside the package instances come only from Builder.build. Each of the
    * nine fields is copied once here and never changed.
    */
   NativeAdOptions(NativeAdOptions.Builder builder) {
      this.returnUrlsForImageAssets = NativeAdOptions.Builder.getReturnUrlsForImageAssets(builder);
      this.imageOrientation = NativeAdOptions.Builder.getImageOrientation(builder);
      this.requestMultipleImages = NativeAdOptions.Builder.getRequestMultipleImages(builder);
      this.adChoicesPlacement = NativeAdOptions.Builder.getAdChoicesPlacement(builder);
      this.videoOptions = NativeAdOptions.Builder.getVideoOptions(builder);
      this.startMuted = NativeAdOptions.Builder.getStartMuted(builder);
      this.requestCustomMuteThisAd = NativeAdOptions.Builder.getRequestCustomMuteThisAd(builder);
      this.mediaAspectRatio = NativeAdOptions.Builder.getMediaAspectRatio(builder);
      this.customMediaOption = NativeAdOptions.Builder.getCustomMediaOption(builder);
   }

   public int getAdChoicesPlacement() {
      return this.adChoicesPlacement;
   }

   public int getImageOrientation() {
      return this.imageOrientation;
   }

   /**
    * Returns null when setVideoOptions was never called, since that field has no default.
    */
   public VideoOptions getVideoOptions() {
      return this.videoOptions;
   }

   public boolean shouldRequestMultipleImages() {
      return this.requestMultipleImages;
   }

   public boolean shouldReturnUrlsForImageAssets() {
      return this.returnUrlsForImageAssets;
   }

   public final int getMediaAspectRatio() {
      return this.mediaAspectRatio;
   }

   public final boolean shouldRequestCustomMuteThisAd() {
      return this.requestCustomMuteThisAd;
   }

   public final boolean isStartMuted() {
      return this.startMuted;
   }

   public final int getCustomMediaOption() {
      return this.customMediaOption;
   }

   /**
    * Defaults apply to any option left unset. adChoicesPlacement and customMediaOption start at 1,
    * the other ints at 0, the booleans at false and videoOptions at null. No setter checks its
    * argument, so any int is stored as given.
    */
   public static final class Builder {
      private VideoOptions videoOptions;
      private boolean returnUrlsForImageAssets = false;
      private int imageOrientation = 0;
      private boolean requestMultipleImages = false;
      private int adChoicesPlacement = 1;
      private boolean startMuted = false;
      private boolean requestCustomMuteThisAd = false;
      private int mediaAspectRatio = 0;
      private int customMediaOption = 1;

      /**
       * The outer constructor reads every builder field through one of these static readers. They
       * are package-visible, so other code in the same package can read a builder's values too.
       */
      static int getAdChoicesPlacement(Builder builder) {
         return builder.adChoicesPlacement;
      }

      static int getMediaAspectRatio(Builder builder) {
         return builder.mediaAspectRatio;
      }

      static int getImageOrientation(Builder builder) {
         return builder.imageOrientation;
      }

      static VideoOptions getVideoOptions(Builder builder) {
         return builder.videoOptions;
      }

      static boolean getRequestCustomMuteThisAd(Builder builder) {
         return builder.requestCustomMuteThisAd;
      }

      static boolean getRequestMultipleImages(Builder builder) {
         return builder.requestMultipleImages;
      }

      static boolean getReturnUrlsForImageAssets(Builder builder) {
         return builder.returnUrlsForImageAssets;
      }

      static boolean getStartMuted(Builder builder) {
         return builder.startMuted;
      }

      static int getCustomMediaOption(Builder builder) {
         return builder.customMediaOption;
      }

      /**
       * Each call creates a new options object holding the builder's values at that moment; the
       * builder can be changed and reused afterward.
       */
      public NativeAdOptions build() {
         return new NativeAdOptions(this);
      }

      /**
       * Both values are set together. No setter here takes either one alone, so changing the
       * aspect ratio always rewrites the custom-mute flag as well.
       */
      public Builder setMediaAspectRatioAndCustomMute(int mediaAspectRatio, boolean requestCustomMuteThisAd) {
         this.requestCustomMuteThisAd = requestCustomMuteThisAd;
         this.mediaAspectRatio = mediaAspectRatio;
         return this;
      }

      public Builder setAdChoicesPlacement(int adChoicesPlacement) {
         this.adChoicesPlacement = adChoicesPlacement;
         return this;
      }

      public Builder setImageOrientation(int imageOrientation) {
         this.imageOrientation = imageOrientation;
         return this;
      }

      public Builder setStartMuted(boolean startMuted) {
         this.startMuted = startMuted;
         return this;
      }

      public Builder setRequestMultipleImages(boolean requestMultipleImages) {
         this.requestMultipleImages = requestMultipleImages;
         return this;
      }

      public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
         this.returnUrlsForImageAssets = returnUrlsForImageAssets;
         return this;
      }

      /**
       * Stores the reference as given; passing null clears any earlier value.
       */
      public Builder setVideoOptions(VideoOptions videoOptions) {
         this.videoOptions = videoOptions;
         return this;
      }

      public final Builder setCustomMediaOption(int customMediaOption) {
         this.customMediaOption = customMediaOption;
         return this;
      }
   }
}
