// Stand-in for wava's Techniques: each constant hands on to daimajia's androidanimations technique of the same name.
package com.github.hujiaweibujidao.wava;

public enum Techniques {
    BounceInUp,
    FadeInDown,
    SlideInDown,
    SlideInUp,
    SlideOutDown,
    SlideOutUp;

    com.daimajia.androidanimations.library.Techniques daimajia() {
        return com.daimajia.androidanimations.library.Techniques.valueOf(name());
    }
}
