/*
 * Draws a car compass as a shaded sphere seen from the front, tilted by slope, rolled by roll and
 * turned by heading, with speed and economy readouts beside it and a heading and status line
 * underneath. The setters store nullable targets and schedule a redraw. Each onDraw advances three
 * spring animations by the time since the previous frame, projects the latitude rings, meridians,
 * horizon, ticks and labels through the same tilt, and then draws upright overlays and text.
 * Layout and shaders are rebuilt only when the view size changes. onDraw keeps scheduling itself
 * until every spring has settled, then resets the frame clock.
 */
package app.car;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 * Reads display metrics while its fields are initialised, so it needs a Context with resources;
 * every size-dependent value waits for the first onDraw with a non-zero size.
 */
public final class CompassGauge extends View {
    /**
     * Filled by the static block with the strings for 0, 30, …, 330, so index i is the label for i
     * * 30 degrees, matching label * 30 in onDraw.
     */
    public static final String[] degreeLabels = new String[12];
    /**
     * Eight points 45 degrees apart; onDraw picks one with (rounded + 22) % 360 / 45, so 22 gives
     * index 0 (N), 23 gives 1 (NE), 337 gives 7 (NW) and 338 wraps to 0 (N).
     */
    public static final String[] compassPoints = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * The letter ring and the number ring sit at opposite offsets of about 17 and -16 degrees,
     * passed as the second angle to J0.SphereProjection.projectWithFrame.
     */
    public static final double ordinalLabelTilt = Math.toRadians(17.0);
    public static final double degreeLabelTilt = Math.toRadians(-16.0);
    /**
     * Tick half-lengths in radians, chosen by class: multiples of 90 are major, other multiples of
     * 10 or 45 are medium, and the rest are minor.
     */
    public static final double majorTickRadians = Math.toRadians(6.5);
    public static final double mediumTickRadians = Math.toRadians(5.2);
    public static final double minorTickRadians = Math.toRadians(2.7);
    /**
     * Latitudes in degrees of the faint grid rings. The equator is left out because it is drawn
     * separately as the horizon.
     */
    public static final int[] bankTicks = {-78, -60, -30, 30, 60, 78};

    static {
        for (int i = 0; i < 12; i++) {
            degreeLabels[i] = String.valueOf(i * 30);
        }
    }

    /**
     * These targets may be null: a null heading shows the placeholder text, while a null slope or
     * roll drives its spring toward 0 and leaves out its status line.
     */
    public Float heading;
    public Float slope;
    public Float roll;
    /**
     * True once the heading spring has been snapped to a real heading; cleared on null, so the
     * next heading jumps into place rather than sweeping from a stale angle.
     */
    public boolean headingLocked;
    public boolean sensorTilt;

    /**
     * Used only to keep the unit text at least 12 density-independent pixels.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint horizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Subpixel and linear text keep label glyphs smooth when drawn through the rotation and skew
     * matrix.
     */
    public final Paint cardinalLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    public final Paint degreeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    public final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rimHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Layout values, written only when the view size changes and read on every frame.
     */
    public float centerX;
    public float centerY;
    public float outerRadius;
    public float dialRadius;
    public float ringWidth;
    public float headerHeight;
    /**
     * -1 can never equal a real size, so the first onDraw always computes the layout.
     */
    public int lastWidth = -1;
    public int lastHeight = -1;
    public final Path dialClipPath = new Path();
    public final RectF bezelRect = new RectF();

    public final DampedSpring headingSpring = new DampedSpring(3.8f, 0.76f);
    public final DampedSpring slopeSpring = new DampedSpring(4.4f, 0.68f);
    public final DampedSpring rollSpring = new DampedSpring(4.4f, 0.68f);
    /**
     * Zero means no previous frame, so the next step uses a fixed 1/60 s instead of an elapsed
     * time.
     */
    public long lastFrameTime;
    /**
     * One path reused for every grid line and the horizon, reset before each.
     */
    public final Path linePath = new Path();
    public final Matrix drawMatrix = new Matrix();
    public final float[] matrixValues = new float[9];
    /**
     * Scratch points written in place by the projection loops and by J0.SphereProjection.project
     * and J0.SphereProjection.projectWithFrame, then read at once, so no point objects are created
     * per frame.
     */
    public final ProjectedPoint projected = new ProjectedPoint();
    public final ProjectedPoint pointA = new ProjectedPoint();
    public final ProjectedPoint pointB = new ProjectedPoint();
    /**
     * Holds at most two lines, slope first and then roll; onDraw counts how many of them it fills
     * on each frame.
     */
    public final String[] statusLines = new String[2];
    public final int[] statusColours = new int[2];
    public Integer obdSpeed;
    public Integer obdMileage;
    public int obdSpeedColour = -1;
    public int obdMileageColour = -1;

    /**
     * Sets only size-independent styles and colours. Stroke widths and gradient shaders depend on
     * the dial radius, so onDraw sets them once a size is known.
     */
    public CompassGauge(Context context) {
        super(context);
        this.rimPaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(-14999257);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeCap(Paint.Cap.ROUND);
        this.gridPaint.setColor(-5324074);
        this.horizonPaint.setStyle(Paint.Style.STROKE);
        this.horizonPaint.setStrokeCap(Paint.Cap.ROUND);
        this.horizonPaint.setColor(-2130706433);
        this.tickMarkPaint.setStrokeCap(Paint.Cap.ROUND);
        this.tickMarkPaint.setColor(-1);
        this.cardinalLabelPaint.setTextAlign(Paint.Align.CENTER);
        this.cardinalLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.degreeLabelPaint.setTextAlign(Paint.Align.CENTER);
        this.degreeLabelPaint.setColor(-1380107);
        this.rimHighlightPaint.setStyle(Paint.Style.STROKE);
        this.pointerPaint.setColor(-34278);
        this.pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        this.headingTextPaint.setColor(-1);
        this.headingTextPaint.setTextAlign(Paint.Align.CENTER);
        // Style 1 is Typeface.BOLD.
        this.headingTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.statusPaint.setColor(-6641744);
        this.statusPaint.setTextAlign(Paint.Align.CENTER);
        this.valueTextPaint.setColor(-1);
        this.valueTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        // The OpenType "tnum" feature gives all digits the same width, so a changing number does
        // not make the readout jitter.
        this.valueTextPaint.setFontFeatureSettings("tnum");
        this.unitTextPaint.setColor(-7364434);
        this.unitTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.markerPaint.setStrokeCap(Paint.Cap.ROUND);
        this.markerPaint.setColor(-34278);
    }

    /**
     * Applies the top two rows of a row-major 3x3 matrix to (x, y, w) and returns just the x and
     * y. With the identity matrix and w = 1, it returns (x, y) unchanged.
     */
    public static final float[] transform(float[] matrix, float x, float y, float w) {
        float[] result = {(matrix[1] * y) + (matrix[0] * x) + (matrix[2] * w), (matrix[4] * y) + (matrix[3] * x) + (matrix[5] * w)};
        return result;
    }

    /**
     * Adds the visible part of a projected segment to the line path; points with negative depth are
     * behind the dial. Returns whether the path ends on a visible point.
     */
    public final boolean addHorizonSegment(float x1, float y1, float z1, float x2, float y2, float z2, boolean connected) {
        if (z1 < 0.0f && z2 < 0.0f) {
            return false;
        }
        if (z1 >= 0.0f && z2 >= 0.0f) {
            if (!connected) {
                // Unit-sphere x and y are scaled by the dial radius around the centre; y is
                // subtracted because screen y grows downward. A moveTo is needed only when the
                // path is not already at (x1, y1).
                this.linePath.moveTo(this.centerX + (x1 * this.dialRadius), this.centerY - (this.dialRadius * y1));
            }
            this.linePath.lineTo(this.centerX + (x2 * this.dialRadius), this.centerY - (this.dialRadius * y2));
            return true;
        }
        // t is the fraction along the segment at which depth crosses zero, for example z1 = 0.2
        // and z2 = -0.6 give 0.2 / 0.8 = 0.25. The depths have opposite signs here, so a near-zero
        // difference means both are near zero, and the midpoint is used.
        float depthDelta = z1 - z2;
        float t = Math.abs(depthDelta) > 1.0E-6f ? RangesKt.coerceIn(z1 / depthDelta, 0.0f, 1.0f) : 0.5f;
        float edgeX = x1 + ((x2 - x1) * t);
        float edgeY = y1 + ((y2 - y1) * t);
        // Scaling the crossing point to unit length puts it exactly on the dial rim, so clipped
        // lines meet the edge cleanly. Points near the centre are left as they are to avoid
        // dividing by almost zero.
        float hypot = (float) Math.hypot(edgeX, edgeY);
        if (hypot > 1.0E-5f) {
            edgeX /= hypot;
            edgeY /= hypot;
        }
        // The segment goes from front to back, so it stops at the rim and returns false, which
        // makes the next visible segment start a new subpath.
        if (z1 >= 0.0f) {
            if (!connected) {
                this.linePath.moveTo(this.centerX + (x1 * this.dialRadius), this.centerY - (this.dialRadius * y1));
            }
            this.linePath.lineTo(this.centerX + (edgeX * this.dialRadius), this.centerY - (this.dialRadius * edgeY));
            return false;
        }
        // The segment goes from back to front, so a new subpath always starts at the rim.
        this.linePath.moveTo(this.centerX + (edgeX * this.dialRadius), this.centerY - (this.dialRadius * edgeY));
        this.linePath.lineTo(this.centerX + (x2 * this.dialRadius), this.centerY - (this.dialRadius * y2));
        return true;
    }

    /**
     * Reports whether any spring still needs frames. Slope and roll use a target of 0 when null,
     * just as onDraw does, so the two agree about when the animation has finished.
     */
    private final boolean getMoving() {
        Float headingTarget = this.heading;
        if (headingTarget != null && !this.headingSpring.isAngleSettled(headingTarget.floatValue())) {
            return true;
        }
        float slopeTarget = this.slope != null ? this.slope.floatValue() : 0.0f;
        return (this.slopeSpring.isSettled(slopeTarget) && this.rollSpring.isSettled(this.roll != null ? this.roll.floatValue() : 0.0f)) ? false : true;
    }

    public final void drawReadout(Canvas canvas, String value, String unit, int colour, float x, float top, float maxWidth, float textSize, Paint.Align align) {
        float unitSize;
        this.valueTextPaint.setTextAlign(align);
        this.valueTextPaint.setColor(colour);
        this.valueTextPaint.setTextSize(textSize);
        float measureText = this.valueTextPaint.measureText(value);
        // Scales the value text down in proportion to fit maxWidth: size 100 measuring 300 against
        // a limit of 150 becomes 50. The check against 1 avoids scaling by an almost empty width.
        if (measureText > maxWidth && measureText > 1.0f) {
            this.valueTextPaint.setTextSize(textSize * (maxWidth / measureText));
        }
        // ascent() is negative, so the baseline moves down by 85% of the ascent and the digits'
        // tops sit close to top.
        float baseline = top - (this.valueTextPaint.ascent() * 0.85f);
        canvas.drawText(value, x, baseline, this.valueTextPaint);
        this.unitTextPaint.setTextAlign(align);
        // The unit is 24% of the requested size, not the shrunk size, with a floor of 12 *
        // density; it is drawn 1.25 of its own size below the value's baseline.
        float scaledSize = textSize * 0.24f;
        float minimumSize = this.density * 12.0f;
        if (scaledSize < minimumSize) {
            unitSize = minimumSize;
        } else {
            unitSize = scaledSize;
        }
        this.unitTextPaint.setTextSize(unitSize);
        canvas.drawText(unit, x, baseline + (this.unitTextPaint.getTextSize() * 1.25f), this.unitTextPaint);
    }

    public final void drawRotatedText(Canvas canvas, String text, float baselineOffset, Paint paint, ProjectedPoint projectedPoint) {
        // Builds an affine matrix from the projected point: its scale and skew fields form the 2x2
        // part, with the skews negated to match the flipped screen y, and the translation is the
        // point's screen position. Text drawn at the origin therefore lands on the sphere and
        // leans with it.
        float[] values = this.matrixValues;
        values[0] = projectedPoint.scaleX;
        values[1] = -projectedPoint.skewX;
        values[2] = this.centerX + (this.dialRadius * projectedPoint.x);
        values[3] = -projectedPoint.skewY;
        values[4] = projectedPoint.scaleY;
        values[5] = this.centerY - (this.dialRadius * projectedPoint.y);
        values[6] = 0.0f;
        values[7] = 0.0f;
        values[8] = 1.0f;
        this.drawMatrix.setValues(values);
        // save and restore keep the matrix from affecting anything drawn afterwards.
        canvas.save();
        canvas.concat(this.drawMatrix);
        canvas.drawText(text, 0.0f, baselineOffset, paint);
        canvas.restore();
    }

    public final Float getHeading() {
        return this.heading;
    }

    public final void setHeading(Float f) {
        // When Intrinsics.areEqual reports true for the old and new value, the setter returns without a
        // redraw.
        if (Intrinsics.areEqual(this.heading, f)) {
            return;
        }
        this.heading = f;
        // Only the first heading after a null moves the spring. Later headings only change the
        // target, and onDraw eases toward it.
        if (f == null) {
            this.headingLocked = false;
        } else if (!this.headingLocked) {
            // Wraps into [0, 360): -30 gives -30 % 360 = -30, then 330, then 330; 725 gives 5,
            // then 365, then 5.
            this.headingSpring.value = (f % 360.0f + 360.0f) % 360.0f;
            this.headingSpring.velocity = 0.0f;
            this.headingLocked = true;
        }
        // Requests a frame; onDraw then keeps requesting more until the springs settle.
        postInvalidateOnAnimation();
    }

    public final Float getSlope() {
        return this.slope;
    }

    public final void setSlope(Float f) {
        if (Intrinsics.areEqual(this.slope, f)) {
            return;
        }
        this.slope = f;
        postInvalidateOnAnimation();
    }

    public final Float getRoll() {
        return this.roll;
    }

    public final void setRoll(Float f) {
        if (Intrinsics.areEqual(this.roll, f)) {
            return;
        }
        this.roll = f;
        postInvalidateOnAnimation();
    }

    public final boolean getSensorTilt() {
        return this.sensorTilt;
    }

    public final void setSensorTilt(boolean sensorTilt) {
        this.sensorTilt = sensorTilt;
    }

    public final Integer getObdSpeed() {
        return this.obdSpeed;
    }

    public final void setObdSpeed(Integer num) {
        if (Intrinsics.areEqual(this.obdSpeed, num)) {
            return;
        }
        this.obdSpeed = num;
        postInvalidateOnAnimation();
    }

    public final Integer getObdMileage() {
        return this.obdMileage;
    }

    public final void setObdMileage(Integer num) {
        if (Intrinsics.areEqual(this.obdMileage, num)) {
            return;
        }
        this.obdMileage = num;
        postInvalidateOnAnimation();
    }

    public final int getObdSpeedColour() {
        return this.obdSpeedColour;
    }

    public final void setObdSpeedColour(int colour) {
        if (this.obdSpeedColour == colour) {
            return;
        }
        this.obdSpeedColour = colour;
        postInvalidateOnAnimation();
    }

    public final int getObdMileageColour() {
        return this.obdMileageColour;
    }

    public final void setObdMileageColour(int colour) {
        if (this.obdMileageColour == colour) {
            return;
        }
        this.obdMileageColour = colour;
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Clearing the frame time makes the first frame after reattaching use the default step
        // instead of the time spent detached.
        this.lastFrameTime = 0L;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // With no size, nothing is drawn and no further frame is requested.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Shaders hold absolute coordinates from the centre and radius, so they must be rebuilt
        // whenever the size changes.
        if (width != this.lastWidth || height != this.lastHeight) {
            this.lastWidth = width;
            this.lastHeight = height;
            float viewWidth = width;
            float viewHeight = height;
            // The bottom 22% of the height holds the text, and the dial is centred at 52% of the
            // rest. For a 1000x600 view: header 132, centerY 243.36, outerRadius min(420, 219.96)
            // = 219.96, ringWidth about 12.10 and dialRadius about 207.86.
            float header = viewHeight * 0.22f;
            this.headerHeight = header;
            this.centerX = viewWidth / 2.0f;
            this.centerY = 0.52f * (viewHeight - header);
            float minimum = Math.min(viewWidth * 0.42f, (viewHeight - header) * 0.47f);
            this.outerRadius = minimum;
            // lastWidth and lastHeight are already stored, so later frames at this size skip the
            // layout step and stop at the radius check below.
            if (minimum <= 1.0f) {
                return;
            }
            this.ringWidth = minimum * 0.055f;
            this.dialRadius = minimum - this.ringWidth;
            this.dialClipPath.reset();
            this.dialClipPath.addCircle(this.centerX, this.centerY, this.dialRadius, Path.Direction.CW);
            this.dialPaint.setShader(new RadialGradient(this.centerX, this.centerY - (this.dialRadius * 0.22f), this.dialRadius * 1.25f, new int[]{-14143432, -15855082, -16579578}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
            this.rimPaint.setStrokeWidth(this.ringWidth);
            this.rimPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.outerRadius, this.centerX, this.centerY + this.outerRadius, -11115664, -15591910, Shader.TileMode.CLAMP));
            this.outlinePaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.008f));
            this.glassPaint.setShader(new RadialGradient(this.centerX, this.centerY, this.dialRadius, new int[]{0, 0, 1426063360, -1207959552}, new float[]{0.0f, 0.62f, 0.86f, 1.0f}, Shader.TileMode.CLAMP));
            this.rimHighlightPaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.009f));
            this.rimHighlightPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.dialRadius, this.centerX, this.centerY + this.dialRadius, new int[]{1121512703, 381211888, 620756991}, new float[]{0.0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
            this.pointerPaint.setStrokeWidth(Math.max(1.5f, this.dialRadius * 0.015f));
            this.markerPaint.setStrokeWidth(Math.max(1.4f, this.dialRadius * 0.013f));
            this.pointerPaint.setShader(new LinearGradient(this.centerX, this.centerY - (this.dialRadius * 0.88f), this.centerX, this.centerY + (0.88f * this.dialRadius), new int[]{822049306, -34278, -34278, 822049306}, new float[]{0.0f, 0.2f, 0.8f, 1.0f}, Shader.TileMode.CLAMP));
            // An oval over the upper part of the dial, from 0.96R to 0.14R above the centre and
            // 1.44R wide, filled with a vertical gradient.
            this.bezelRect.set(this.centerX - (this.dialRadius * 0.72f), this.centerY - (0.96f * this.dialRadius), this.centerX + (this.dialRadius * 0.72f), this.centerY - (this.dialRadius * 0.14f));
            this.bezelPaint.setShader(new LinearGradient(this.centerX, this.centerY - this.dialRadius, this.centerX, this.centerY - (this.dialRadius * 0.18f), 1023410175, 16777215, Shader.TileMode.CLAMP));
        }
        if (this.outerRadius <= 1.0f) {
            return;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        // The elapsed milliseconds go through RangesKt.coerceIn with bounds 1 and 50 and are converted to
        // seconds. The first frame after a reset uses 1/60 s.
        float dt = this.lastFrameTime == 0 ? 0.016666668f : RangesKt.coerceIn(uptimeMillis - this.lastFrameTime, 1L, 50L) / 1000.0f;
        this.lastFrameTime = uptimeMillis;
        Float headingValue = this.heading;
        if (headingValue != null) {
            float target = headingValue.floatValue();
            // A settled heading is snapped exactly onto the wrapped target with zero velocity, so
            // the spring does not creep forever.
            if (this.headingSpring.isAngleSettled(target)) {
                this.headingSpring.value = (target % 360.0f + 360.0f) % 360.0f;
                this.headingSpring.velocity = 0.0f;
            } else {
                // Closed-form step of the under-damped spring, taking the shortest way round the circle.
                double offset = ((this.headingSpring.value - target) % 360.0f + 540.0f) % 360.0f - 180.0f;
                float velocity = this.headingSpring.velocity;
                double decay = this.headingSpring.decay;
                double time = dt;
                double exp = Math.exp(-decay * time);
                double frequency = this.headingSpring.frequency;
                double phase = time * frequency;
                double cosPhase = Math.cos(phase);
                double sinPhase = Math.sin(phase);
                double decayOffset = decay * offset;
                // The amplitude is chosen so that x(t) = e^(-decay t)(offset cos ωt + A sin ωt)
                // starts at offset with slope velocity: -decay * offset + A ω = velocity.
                double amplitude = (decayOffset + velocity) / frequency;
                // This is the time derivative of x(t), evaluated after dt, so the velocity carries
                // over without error into the next frame.
                this.headingSpring.velocity = (float) (exp * ((amplitude * frequency - decayOffset) * cosPhase - (amplitude * decay + offset * frequency) * sinPhase));
                // The new displacement is added to the target and wrapped back into [0, 360).
                this.headingSpring.value = ((target + (float) ((amplitude * sinPhase + offset * cosPhase) * exp)) % 360.0f + 360.0f) % 360.0f;
            }
        }
        // A null slope or roll gives a target of 0, so the dial eases back to level when the
        // reading disappears.
        float slopeTarget = this.slope != null ? this.slope.floatValue() : 0.0f;
        if (this.slopeSpring.isSettled(slopeTarget)) {
            this.slopeSpring.value = slopeTarget;
            this.slopeSpring.velocity = 0.0f;
        } else {
            this.slopeSpring.step(slopeTarget, dt);
        }
        float rollTarget;
        if (this.roll != null) {
            rollTarget = this.roll.floatValue();
        } else {
            rollTarget = 0.0f;
        }
        if (this.rollSpring.isSettled(rollTarget)) {
            this.rollSpring.value = rollTarget;
            this.rollSpring.velocity = 0.0f;
        } else {
            this.rollSpring.step(rollTarget, dt);
        }
        float headingAngle = this.headingSpring.value;
        float slopeAngle = this.slopeSpring.value;
        float rollAngle = this.rollSpring.value;
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius, this.dialPaint);
        // The rim stroke is centred half a ring width inside the outer radius, so its width
        // exactly covers the band between dialRadius and outerRadius.
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius - (this.ringWidth / 2.0f), this.rimPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius, this.outlinePaint);
        // The outer save clips everything up to the bezel to the dial circle. The inner save holds
        // the roll rotation only for the sphere and its labels.
        canvas.save();
        canvas.clipPath(this.dialClipPath);
        canvas.save();
        // Rotating the canvas by -roll turns the whole projected sphere about the dial centre.
        canvas.rotate(-rollAngle, this.centerX, this.centerY);
        // The slope angle goes through RangesKt.coerceIn with bounds -60 and 60 before its cosine and sine
        // are taken. Every projection below uses these two values to tilt the sphere about the
        // horizontal axis.
        double radians = Math.toRadians(RangesKt.coerceIn(slopeAngle, -60.0f, 60.0f));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        this.gridPaint.setStrokeWidth(Math.max(0.8f, this.dialRadius * 0.0055f));
        this.gridPaint.setAlpha(46);
        // Latitude lines of the sphere, tilted by the slope.
        for (int latitude : bankTicks) {
            double latRadians = Math.toRadians(latitude);
            this.linePath.reset();
            boolean hasPrevious = false;
            boolean connected = false;
            float prevX = 0.0f;
            float prevY = 0.0f;
            float prevZ = 0.0f;
            // Steps of 5 degrees from -180 to 180 give 73 points and 72 segments, which close the
            // ring.
            for (int longitude = -180; longitude <= 180; longitude += 5) {
                double lonRadians = Math.toRadians(longitude);
                double cosLat = Math.cos(latRadians);
                double sinLat = Math.sin(latRadians);
                double cosLon = Math.cos(lonRadians);
                double sinLon = Math.sin(lonRadians);
                ProjectedPoint point = this.projected;
                // Projects latitude and longitude onto the unit sphere, then tilts it: y = cosLat
                // cosLon sin + sinLat cos and z = cosLat cosLon cos - sinLat sin. Positive z faces
                // the viewer; latitude 0 and longitude 0 at slope 0 give (0, 0, 1), the front
                // centre.
                float x = (float) (sinLon * cosLat);
                point.x = x;
                float y = (float) ((cosLat * cosLon * sin) + (sinLat * cos));
                point.y = y;
                float z = (float) ((cosLon * cosLat * cos) + ((-sinLat) * sin));
                point.z = z;
                if (hasPrevious) {
                    // The connected flag is passed from one segment to the next, so each visible
                    // run stays one continuous subpath and is broken only where it passes behind
                    // the sphere.
                    connected = addHorizonSegment(prevX, prevY, prevZ, x, y, z, connected);
                }
                prevX = this.projected.x;
                prevY = this.projected.y;
                prevZ = this.projected.z;
                hasPrevious = true;
            }
            canvas.drawPath(this.linePath, this.gridPaint);
        }
        // The meridians are drawn fainter than the latitude rings.
        this.gridPaint.setAlpha(34);
        // Meridians every 30 degrees, turned with the heading.
        IntProgression meridians = RangesKt.step(RangesKt.until(0, 360), 30);
        // The progression's first value, last value and step bound the loop, which runs inclusively
        // and is skipped if the range is empty for the step's sign.
        int meridian = meridians.getFirst();
        int lastMeridian = meridians.getLast();
        int meridianStep = meridians.getStep();
        if ((meridianStep > 0 && meridian <= lastMeridian) || (meridianStep < 0 && lastMeridian <= meridian)) {
            while (true) {
                // Longitude is measured from the heading and wrapped into [-180, 180), so the
                // meridian at the current heading sits at the front centre; with heading 90,
                // meridian 90 maps to 0.
                double lonRadians = Math.toRadians(((meridian - headingAngle) % 360.0f + 540.0f) % 360.0f - 180.0f);
                this.linePath.reset();
                boolean hasPrevious = false;
                boolean connected = false;
                float prevX = 0.0f;
                float prevY = 0.0f;
                float prevZ = 0.0f;
                // The latitudes from -78 to 78 in steps of 6 give 27 points, stopping short of the
                // poles.
                for (int latitude = -78; latitude <= 78; latitude += 6) {
                    double latRadians = Math.toRadians(latitude);
                    double cosLat = Math.cos(latRadians);
                    double sinLat = Math.sin(latRadians);
                    double cosLon = Math.cos(lonRadians);
                    double sinLon = Math.sin(lonRadians);
                    ProjectedPoint point = this.projected;
                    float x = (float) (sinLon * cosLat);
                    point.x = x;
                    float y = (float) ((cosLat * cosLon * sin) + (sinLat * cos));
                    point.y = y;
                    float z = (float) ((cosLat * cosLon * cos) + ((-sinLat) * sin));
                    point.z = z;
                    if (hasPrevious) {
                        connected = addHorizonSegment(prevX, prevY, prevZ, x, y, z, connected);
                    }
                    prevX = this.projected.x;
                    prevY = this.projected.y;
                    prevZ = this.projected.z;
                    hasPrevious = true;
                }
                canvas.drawPath(this.linePath, this.gridPaint);
                if (meridian == lastMeridian) {
                    break;
                }
                meridian += meridianStep;
            }
        }
        this.horizonPaint.setStrokeWidth(Math.max(1.0f, this.dialRadius * 0.0075f));
        this.linePath.reset();
        // The horizon is the equator from -90 to 90 degrees of longitude in 3-degree steps (61
        // points). It covers only the front half, so it skips the depth clipping and is always
        // drawn as one path.
        for (int step = 0; step < 61; step++) {
            double lonRadians = Math.toRadians(step * 3 - 90);
            double cosLat = Math.cos(0.0d);
            double sinLat = Math.sin(0.0d);
            double cosLon = Math.cos(lonRadians);
            double sinLon = Math.sin(lonRadians);
            double d = cosLat * sinLon;
            ProjectedPoint point = this.projected;
            float x = (float) d;
            point.x = x;
            float y = (float) ((cosLat * cosLon * sin) + (sinLat * cos));
            point.y = y;
            point.z = (float) ((cosLat * cosLon * cos) + ((-sinLat) * sin));
            float px = this.centerX + (this.dialRadius * x);
            float py = this.centerY - (this.dialRadius * y);
            if (step == 0) {
                this.linePath.moveTo(px, py);
            } else {
                this.linePath.lineTo(px, py);
            }
        }
        canvas.drawPath(this.linePath, this.horizonPaint);
        IntProgression ticks = RangesKt.step(RangesKt.until(0, 360), 5);
        int tick = ticks.getFirst();
        int lastTick = ticks.getLast();
        int tickStep = ticks.getStep();
        if ((tickStep > 0 && tick <= lastTick) || (tickStep < 0 && lastTick <= tick)) {
            while (true) {
                double lonRadians = Math.toRadians(J0.SphereProjection.markLongitude(tick, headingAngle));
                J0.SphereProjection.project(lonRadians, 0.0d, cos, sin, this.projected);
                // A tick is drawn only when its centre faces the viewer by more than 0.015.
                if (!(this.projected.z <= 0.015f)) {
                    // Examples: 90 and 180 are major, 30 and 45 are medium, and 15 and 355 are
                    // minor.
                    boolean major = tick % 90 == 0;
                    boolean medium = tick % 10 == 0 || tick % 45 == 0;
                    double halfLength = major ? majorTickRadians : medium ? mediumTickRadians : minorTickRadians;
                    J0.SphereProjection.project(lonRadians, halfLength, cos, sin, this.pointA);
                    J0.SphereProjection.project(lonRadians, -halfLength, cos, sin, this.pointB);
                    float startX = this.pointA.x;
                    float startY = this.pointA.y;
                    float endX = this.pointB.x;
                    float endY = this.pointB.y;
                    float startZ = this.pointA.z;
                    // Ticks wholly behind the dial are skipped; ticks crossing its edge are cut there.
                    if (!(startZ < 0.0f) || !(this.pointB.z < 0.0f)) {
                        if (startZ < 0.0f) {
                            float endZ = this.pointB.z;
                            // The start end is behind the sphere, so it is moved to the point
                            // where depth is zero: startZ -0.1 and endZ 0.3 give t = 0.75, and the
                            // depth there is 0.3 + 0.75 * (-0.4) = 0.
                            float t = endZ / (endZ - startZ);
                            startX = (startX - endX) * t + endX;
                            startY = (startY - endY) * t + endY;
                        } else {
                            float endZ = this.pointB.z;
                            if (endZ < 0.0f) {
                                float t = startZ / (startZ - endZ);
                                endX = (endX - startX) * t + startX;
                                endY = (endY - startY) * t + startY;
                            }
                        }
                        // The fade factor from the centre depth sets both the opacity and the
                        // width; the width factor is fade * 0.55 + 0.45, so a fade of 1 gives full
                        // width and a fade of 0 gives 45%.
                        float fade = J0.SphereProjection.depthFade(this.projected.z);
                        this.tickMarkPaint.setColor(major ? -34278 : medium ? -1 : -1774350);
                        this.tickMarkPaint.setAlpha(RangesKt.coerceIn((int) (fade * 255.0f), 0, 255));
                        this.tickMarkPaint.setStrokeWidth(Math.max(1.0f, ((fade * 0.55f) + 0.45f) * (major ? this.dialRadius * 0.017f : medium ? this.dialRadius * 0.013f : this.dialRadius * 0.0085f)));
                        canvas.drawLine(this.centerX + (this.dialRadius * startX), this.centerY - (this.dialRadius * startY), this.centerX + (this.dialRadius * endX), this.centerY - (this.dialRadius * endY), this.tickMarkPaint);
                    }
                }
                if (tick == lastTick) {
                    break;
                }
                tick += tickStep;
            }
        }
        this.degreeLabelPaint.setTextSize(this.dialRadius * 0.135f);
        // ascent is negative and descent positive, so half their negated sum moves the baseline to
        // centre the glyphs vertically on the projected point.
        float descent = -((this.degreeLabelPaint.descent() + this.degreeLabelPaint.ascent()) / 2.0f);
        for (int label = 0; label < 12; label++) {
            J0.SphereProjection.projectWithFrame(Math.toRadians(J0.SphereProjection.markLongitude(label * 30, headingAngle)), degreeLabelTilt, cos, sin, this.projected);
            // Labels at depth 0.05 or less are skipped, so text is never drawn edge-on near the
            // rim.
            if (this.projected.z > 0.05f) {
                this.degreeLabelPaint.setAlpha(RangesKt.coerceIn((int) (J0.SphereProjection.depthFade(this.projected.z) * 255.0f), 0, 255));
                drawRotatedText(canvas, degreeLabels[label], descent, this.degreeLabelPaint, this.projected);
            }
        }
        int point = 0;
        while (point < 8) {
            J0.SphereProjection.projectWithFrame(Math.toRadians(J0.SphereProjection.markLongitude(point * 45, headingAngle)), ordinalLabelTilt, cos, sin, this.projected);
            if (this.projected.z > 0.05f) {
                // Even indices are N, E, S and W, which are drawn larger at 0.27R. The in-between
                // points use 0.185R.
                boolean cardinal = point % 2 == 0;
                this.cardinalLabelPaint.setTextSize(this.dialRadius * (cardinal ? 0.27f : 0.185f));
                this.cardinalLabelPaint.setColor(cardinal ? -34278 : -1);
                this.cardinalLabelPaint.setAlpha(RangesKt.coerceIn((int) (J0.SphereProjection.depthFade(this.projected.z) * 255.0f), 0, 255));
                float pointDescent = -((this.cardinalLabelPaint.descent() + this.cardinalLabelPaint.ascent()) / 2.0f);
                drawRotatedText(canvas, compassPoints[point], pointDescent, this.cardinalLabelPaint, this.projected);
            }
            point++;
        }
        // Ends the roll rotation, so the glass, pointer, marker and bezel stay upright while still
        // clipped to the dial.
        canvas.restore();
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius, this.glassPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.dialRadius - (this.rimHighlightPaint.getStrokeWidth() * 0.7f), this.rimHighlightPaint);
        // A fixed vertical pointer through the centre, 0.88R each way; the sphere turns beneath
        // it.
        canvas.drawLine(this.centerX, this.centerY - (this.dialRadius * 0.88f), this.centerX, this.centerY + (this.dialRadius * 0.88f), this.pointerPaint);
        if (this.slope != null || this.roll != null) {
            Paint paint = this.markerPaint;
            boolean tilted;
            // The marker takes the tilted colour only when a known slope or roll rounds to a
            // non-zero degree; 0.4 degrees still rounds to 0 and counts as level.
            if ((this.slope == null || Math.round(slopeAngle) == 0) && (this.roll == null || Math.round(rollAngle) == 0)) {
                tilted = false;
            } else {
                tilted = true;
            }
            paint.setColor(tilted ? -34278 : -16718432);
            float markerHalf = this.dialRadius * 0.055f;
            canvas.drawLine(this.centerX - markerHalf, this.centerY, this.centerX + markerHalf, this.centerY, this.markerPaint);
        }
        canvas.drawOval(this.bezelRect, this.bezelPaint);
        // Ends the dial clip, so the readouts and text can be drawn anywhere in the view.
        canvas.restore();
        float width2 = getWidth();
        float height2 = getHeight();
        Integer speed = this.obdSpeed;
        Integer mileage = this.obdMileage;
        if (speed != null || mileage != null) {
            float margin = width2 * 0.035f;
            // The side column is the gap between the dial and the view edge, less 1.35 margins.
            // For the 1000x600 example: margin 35 and sideWidth 500 - 219.96 - 47.25 ≈ 232.8,
            // which is above 0.45R ≈ 99, so both readouts fit. A column that is too narrow hides
            // both.
            float sideWidth = (this.centerX - this.outerRadius) - (1.35f * margin);
            if (!(sideWidth < this.outerRadius * 0.45f)) {
                // In the example the size is min(144, 111.7) = 111.7 pixels; drawReadout shrinks
                // it further if the number is wider than the column.
                float textSize = Math.min(0.24f * height2, sideWidth * 0.48f);
                float top = Math.max(height2 * 0.045f, this.centerY - (this.outerRadius * 0.92f));
                if (speed != null) {
                    drawReadout(canvas, speed.toString(), "km/h", this.obdSpeedColour, margin, top, sideWidth, textSize, Paint.Align.LEFT);
                }
                if (mileage != null) {
                    // Mirrors the speed readout: anchored at the right margin and right-aligned.
                    drawReadout(canvas, mileage.toString(), "km/L", this.obdMileageColour, width2 - margin, top, sideWidth, textSize, Paint.Align.RIGHT);
                }
            }
        }
        Float currentHeading = this.heading;
        this.headingTextPaint.setTextSize(Math.min(this.headerHeight * 0.6f, 0.12f * width2));
        this.statusPaint.setTextSize(Math.min(this.headerHeight * 0.3f, 0.048f * width2));
        // The single baseline sits 30% of the header height above the bottom edge.
        float baseline = height2 - (this.headerHeight * 0.3f);
        if (currentHeading == null) {
            canvas.drawText("Heading appears once moving", this.centerX, baseline, this.statusPaint);
        } else {
            // Uses the animated spring value, not the raw heading, so the number follows the
            // turning dial; wrapping keeps it within 0–359.
            int roundedHeading = ((Math.round(headingAngle) % 360) + 360) % 360;
            int lineCount = 0;
            if (this.slope != null) {
                int round = Math.round(slopeAngle);
                // The grade is tan(angle) * 100: 5.7 degrees gives about 10% and 45 degrees gives
                // 100%. Negative slopes are shown with their size and a down arrow.
                int percent = (int) Math.round(Math.tan(Math.toRadians(slopeAngle)) * 100);
                this.statusLines[0] = round > 0 ? "▲ " + round + "° (" + percent + "%)" : round < 0 ? "▼ " + (-round) + "° (" + (-percent) + "%)" : "↕ 0° (0%)";
                this.statusColours[0] = round > 0 ? -19712 : round < 0 ? -11549705 : -16718432;
                lineCount = 1;
            }
            if (this.roll != null) {
                int roundedRoll = Math.round(rollAngle);
                // A positive roll is labelled R and a negative roll L, with its magnitude.
                this.statusLines[lineCount] = roundedRoll > 0 ? "⟳ " + roundedRoll + "° R" : roundedRoll < 0 ? "⟲ " + (-roundedRoll) + "° L" : "↔ 0°";
                this.statusColours[lineCount] = roundedRoll == 0 ? -16718432 : -3238952;
                lineCount++;
            }
            if (lineCount == 0) {
                canvas.drawText(roundedHeading + "°  " + compassPoints[(roundedHeading + 22) % 360 / 45], this.centerX, baseline, this.headingTextPaint);
            } else {
                // With status lines present, the heading moves left by 0.3 * span and the lines go
                // right at 0.66 * span. They stack upward, so the last line sits on the baseline
                // and the one before it sits 1.2 text heights higher.
                float span = Math.min(0.44f * width2, 1.65f * this.outerRadius);
                canvas.drawText(roundedHeading + "°  " + compassPoints[(roundedHeading + 22) % 360 / 45], this.centerX - (0.3f * span), baseline, this.headingTextPaint);
                // The base colour is saved and restored because each line overrides it, and the
                // placeholder text relies on the base colour.
                int color = this.statusPaint.getColor();
                for (int line = 0; line < lineCount; line++) {
                    this.statusPaint.setColor(this.statusColours[line]);
                    canvas.drawText(this.statusLines[line], this.centerX + (0.66f * span), baseline - ((((lineCount - 1) - line) * this.statusPaint.getTextSize()) * 1.2f), this.statusPaint);
                }
                this.statusPaint.setColor(color);
            }
        }
        // Requests frames only while a spring is moving; once all settle, the frame clock is reset
        // so the next animation starts with the default step.
        if (getMoving()) {
            postInvalidateOnAnimation();
        } else {
            this.lastFrameTime = 0L;
        }
    }
}
