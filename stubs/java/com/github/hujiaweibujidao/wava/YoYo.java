// Stand-in for wava's YoYo: hands each call on to daimajia's androidanimations YoYo (the same calls).
package com.github.hujiaweibujidao.wava;

import android.view.View;
import android.view.animation.Interpolator;

public class YoYo {
    public static AnimationComposer with(Techniques technique) {
        return new AnimationComposer(com.daimajia.androidanimations.library.YoYo.with(technique.daimajia()));
    }

    public static final class AnimationComposer {
        private final com.daimajia.androidanimations.library.YoYo.AnimationComposer composer;

        private AnimationComposer(com.daimajia.androidanimations.library.YoYo.AnimationComposer composer) {
            this.composer = composer;
        }

        public AnimationComposer duration(long duration) {
            composer.duration(duration);
            return this;
        }

        public AnimationComposer delay(long delay) {
            composer.delay(delay);
            return this;
        }

        public AnimationComposer interpolate(Interpolator interpolator) {
            composer.interpolate(interpolator);
            return this;
        }

        public AnimationComposer repeat(int times) {
            composer.repeat(times);
            return this;
        }

        public YoYoString playOn(View target) {
            return new YoYoString(composer.playOn(target));
        }
    }

    public static final class YoYoString {
        private final com.daimajia.androidanimations.library.YoYo.YoYoString animation;

        private YoYoString(com.daimajia.androidanimations.library.YoYo.YoYoString animation) {
            this.animation = animation;
        }

        public void stop() {
            animation.stop();
        }
    }
}
