package app.api;

public interface LogUploadApi {

    /**
     * The four path placeholders match the names given to the four String parameters.
     */
    @u1.l_2
    @u1.o_2("event/applogging/upload/{vendor}/{site}/{dong}/{ho}")
    r1.b_2<Void> uploadLog(@u1.s_2("vendor") String vendor, @u1.s_2("site") String site, @u1.s_2("dong") String dong, @u1.s_2("ho") String ho, @u1.q_2 c1.q_2.c_2 filePart);
}
