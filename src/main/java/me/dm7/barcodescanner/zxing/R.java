package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class attr {
        public static final int borderAlpha = 2130903096;
        public static final int borderColor = 2130903097;
        public static final int borderLength = 2130903098;
        public static final int borderWidth = 2130903099;
        public static final int cornerRadius = 2130903150;
        public static final int finderOffset = 2130903175;
        public static final int laserColor = 2130903206;
        public static final int laserEnabled = 2130903207;
        public static final int maskColor = 2130903237;
        public static final int roundedCorner = 2130903266;
        public static final int shouldScaleToFill = 2130903278;
        public static final int squaredFinder = 2130903289;
    }

    public static final class color {
        public static final int viewfinder_border = 2131034217;
        public static final int viewfinder_laser = 2131034218;
        public static final int viewfinder_mask = 2131034219;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296263;
        public static final int viewfinder_border_width = 2131296264;
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = new int[] { 2130903096, 2130903097, 2130903098, 2130903099, 2130903150, 2130903175, 2130903206, 2130903207, 2130903237, 2130903266, 2130903278, 2130903289 };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
