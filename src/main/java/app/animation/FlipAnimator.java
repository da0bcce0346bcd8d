/*
 * Flips between two views about their horizontal axis, like a card turning over, using one
 * reusable ValueAnimator. start stores the view pair and direction, sets pivots and starting
 * poses, then runs the animator. On each frame the update listener works out both rotations and Y
 * scales from the animated value: the front turns away while the back turns in from the opposite
 * edge, and their visible heights add up to one full view height. The end and cancel handlers
 * restore transforms and pass events to an optional FlipListener.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FlipAnimator {
    private View frontView;
    private View backView;
    private int rotateDirection;
    private boolean debug = false;
    private ValueAnimator animator;
    private FlipListener listener;

    public interface FlipListener{
        public void onStart();
        public void onCancel();
        public void onEnd();
    }
    public FlipAnimator(){
        // Computed once here and reused by every frame of the update listener.
        final double cos45 = Math.cos(Math.toRadians(45f));

        animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float)animation.getAnimatedValue();
                if(debug) android.util.Log.e("appdev", "onAnimationUpdate:"+t);

                float x_front = 0f;
                float x_back = 0f;
                // Direction 0 plays t from 0 to 1, so the front goes from 0° to 90° and the back
                // from -90° to 0°. Direction 1 plays t from 1 to 0, so the back goes from 90° to
                // 0° and the front from 0° to -90°. In both cases the two angles stay 90° apart.
                switch(rotateDirection){
                    case 0:  x_front = 90f*t; x_back = x_front-90f; break;
                    case 1:  x_back = 90f*t; x_front = x_back-90f; break;
                }
                float cos_front = (float)Math.cos(Math.toRadians(x_front));
                float cos_back = (float)Math.cos(Math.toRadians(x_back));

                float scale_front = 0f, scale_back = 0f;
                switch(rotateDirection){
                    case 0:
                        // cos45 ≈ 0.7071, so this maps a front tilt of 0..90° onto 0..1. At
                        // 45° it gives (0.7071 - 0) / 1.4142 = 0.5. The front and back scales
                        // always sum to 1 before the division below.
                        scale_back = (float)((cos45-Math.cos(Math.toRadians(45f+x_front)))/(cos45*2));
                        scale_front = 1f-scale_back;
                        break;
                    case 1:
                        // This mirrors case 0 but is driven by the back's angle. As t runs from 1
                        // to 0, the back angle falls from 90° to 0° and the front's share falls
                        // from 1 to 0.
                        scale_front = (float)((cos45-Math.cos(Math.toRadians(45f+x_back)))/(cos45*2));
                        scale_back = 1f-scale_front;
                        break;
                }
                // A view tilted by x shows roughly cos(x) of its height, so dividing by the cosine
                // cancels that shrink and the on-screen heights follow the two shares. Where a
                // cosine is near zero, that view's share is also zero, as for the back at t=0 in
                // direction 0.
                scale_front /= cos_front;
                scale_back /= cos_back;

                frontView.setRotationX(x_front);
                frontView.setScaleX(1f); frontView.setScaleY(scale_front);
                backView.setRotationX(x_back);
                backView.setScaleX(1f); backView.setScaleY(scale_back);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                frontView.setRotationX(0);
                frontView.setScaleX(1f); frontView.setScaleY(1f);
                if(listener!=null) listener.onCancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On a normal finish only the back is reset. The front is left at 90° (or -90°)
                // with zero Y scale, so it stays out of sight.
                backView.setRotationX(0);
                backView.setScaleX(1f); backView.setScaleY(1f);
                if(listener!=null) listener.onEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationStart(Animator animation) {
                if(listener!=null) listener.onStart();
            }
        });
    }
    public void setListener(FlipListener listener){
        this.listener = listener;
    }
    public void start(int direction, View front, View back){
        // A running flip is cancelled before the fields are reassigned, so the cancel and end
        // handlers reset the old pair rather than the new one. The null check skips this on the
        // first call. An unknown direction still cancels before the throw.
        if(frontView!=null && backView!=null && animator.isRunning()) animator.cancel();

        rotateDirection = direction;
        switch(direction){
            case 0:
                animator.setFloatValues(0f, 1f);
                // The front turns about its top edge and the back about its bottom edge. width>>1
                // halves the width (for example 300 becomes 150), which centres the pivot
                // horizontally.
                front.setPivotX(front.getWidth()>>1);
                front.setPivotY(0); front.setRotationX(0);
                back.setPivotX(back.getWidth()>>1);
                back.setPivotY(back.getHeight()); back.setRotationX(-90f);
                break;
            case 1:
                animator.setFloatValues(1f, 0f);
                front.setPivotX(front.getWidth()>>1);
                // Direction 1 swaps the edges: the front turns about its bottom and the back about
                // its top.
                front.setPivotY(front.getHeight()); front.setRotationX(0);
                back.setPivotX(back.getWidth()>>1);
                back.setPivotY(0); back.setRotationX(90f);
                break;
            default: throw new IllegalArgumentException("wrong argument: rotateDirection must be ROTATE_UP or ROTATE_DOWN.");
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(700L);

        frontView = front; backView = back;
        front.setScaleX(1f); front.setScaleY(1f);
        // The back starts at zero height, so it stays hidden until the first frame sets its scale.
        back.setScaleX(1f); back.setScaleY(0f);

        animator.start();
    }
    public void setDebug(boolean debug){
        this.debug = debug;
    }
}
