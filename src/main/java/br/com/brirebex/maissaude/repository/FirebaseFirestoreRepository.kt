/*
 * Reads and writes the app's Firestore collections: filter lists, companies, doctors and their
 * reviews, playlists, blog articles and videos, user profiles and followed doctors. Each suspend
 * method builds a query and attaches listeners inside withContext(Dispatchers.IO), then returns
 * before Firestore answers. Results are pushed later into singleton view models, into
 * UserObservable, or into a UserViewModel or callback passed in by the caller, and many failures
 * surface as ErrorObservable's message and source pair. Several entry points delegate to extension
 * functions in the other repository files, which share the firebase field.
 */
package br.com.brirebex.maissaude.repository

import android.util.Log

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.model.Article
import br.com.brirebex.maissaude.model.ArticleCategory
import br.com.brirebex.maissaude.model.BlogVideo
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.Insurance
import br.com.brirebex.maissaude.model.Review
import br.com.brirebex.maissaude.model.Specialty
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.viewmodel.BlogViewModel
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirestoreRepository"

class FirebaseFirestoreRepository {
    companion object {
        /**
         * Page sizes for the blog queries: each request returns at most 15 videos or 15 articles.
         */
        const val MAX_BLOG_VIDEOS: Long = 15
        const val MAX_ARTICLES: Long = 15
    }

    /**
     * Taken from App.firebase; the extension functions in the other repository files query through
     * this same field.
     */
    var firebase: FirebaseFirestore = App.firebase

    /**
     * Loads active insurances and publishes them sorted by name. On failure the still-empty list
     * is published as well, so the filter UI receives a value either way.
     */
    suspend fun getInsurances(): Unit = withContext(Dispatchers.IO) {

        val insurances = mutableListOf<Insurance>()
        firebase.collection("insurances")
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    val insurance = document.toObject(Insurance::class.java)
                    insurances.add(insurance)
                }

                // Sorting is skipped for zero or one item, where the order cannot change.
                if (insurances.size > 1){
                    insurances.sortBy { it.name }
                }
                ExploreFilterViewModel.getInstance().updateInsurances(insurances)
            }
            .addOnFailureListener { exception ->
                ErrorObservable.changeFrom("getInsurances")
                ErrorObservable.changeError("Um erro inesperado ocorreu")
                Log.w("FirestoreRepository", "getInsurances", exception)
                ExploreFilterViewModel.getInstance().updateInsurances(insurances)
            }
    }

    /**
     * Same flow as getInsurances, applied to the specialties collection and
     * ExploreFilterViewModel's specialties.
     */
    suspend fun getSpecialties(): Unit = withContext(Dispatchers.IO) {

        val specialties = mutableListOf<Specialty>()
        firebase.collection("specialties")
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    val specialty = document.toObject(Specialty::class.java)
                    specialties.add(specialty)
                }

                if (specialties.size > 1){
                    specialties.sortBy { it.name }
                }
                ExploreFilterViewModel.getInstance().updateSpecialties(specialties)
            }
            .addOnFailureListener { exception ->
                ErrorObservable.changeFrom("getSpecialties")
                ErrorObservable.changeError("Um erro inesperado ocorreu")
                Log.w("FirestoreRepository", "getSpecialties", exception)
                ExploreFilterViewModel.getInstance().updateSpecialties(specialties)
            }
    }


    /**
     * Only active reviews of the given doctor are kept. An exception while mapping any document
     * drops the whole batch and reports an error instead of publishing a partial list.
     */
    suspend fun getDoctorReviews(doctorId: String): Unit = withContext(Dispatchers.IO) {
        val reviews = mutableListOf<Review>()
        firebase.collection("doctorsReviews")
            .whereEqualTo("doctorId", doctorId)
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { documents ->
                try {
                    for (document in documents) {
                        val newReview = document.toObject(Review::class.java)
                        reviews.add(newReview)
                    }
                    CurrentDoctorViewModel.getInstance().updateDoctorReviews(reviews)
                } catch (e: Exception) {
                    Log.i("FirestoreRepository", "getDoctorReviews: $e")
                    ErrorObservable.changeError("Erro ao requisitar avaliações")
                    ErrorObservable.changeFrom("getDoctorReviews")
                }
            }
    }

    /**
     * Publishes the company, or null, to CurrentCompanyViewModel and clears its loading flag on
     * every path: found, not found, mapping error and request failure.
     */
    suspend fun getCompany(companyId: String): Unit = withContext(Dispatchers.IO){
        val currentCompanyVM = CurrentCompanyViewModel.getInstance()

        firebase.collection("companies")
            .document(companyId)
            .get()
            .addOnSuccessListener { document ->
                try{
                    // A missing company id still yields a snapshot, but toObject then returns
                    // null; the throw below sends that case to the catch, which reports not found
                    // and publishes null.
                    if (document != null){
                        val receivedCompany = document.toObject(Company::class.java)
                        if (receivedCompany != null){
                            // The requested id is copied onto the mapped model after mapping.
                            receivedCompany.id = companyId
                            Log.i("FirestoreRepository", "getCompany: $receivedCompany")
                            currentCompanyVM.updateCurrentCompany(receivedCompany)
                        }else {
                            throw Exception()
                        }
                    }else{
                        ErrorObservable.changeFrom("getCompany")
                        ErrorObservable.changeError("Clínica Não encontrada")

                        currentCompanyVM.updateCurrentCompany(null)
                    }
                    currentCompanyVM.updateLoading(false)
                }catch (e: Exception){
                    ErrorObservable.changeError("Clínica Não encontrada")
                    ErrorObservable.changeFrom("getCompany")
                    currentCompanyVM.updateCurrentCompany(null)
                    currentCompanyVM.updateLoading(false)
                }
            }.addOnFailureListener {
                currentCompanyVM.updateCurrentCompany(null)
                currentCompanyVM.updateLoading(false)
                ErrorObservable.changeError("Erro ao buscar clínica")
                ErrorObservable.changeFrom("getCompany")
            }
    }

    /**
     * Finds favoriteDoctors documents whose map field users.<userId> is true; for user u1 the
     * filter is users.u1 == true. Without a loaded user nothing is queried and nothing is
     * published.
     */
    suspend fun getFollowedDoctors(): Unit = withContext(Dispatchers.IO) {
        val doctors = linkedMapOf<String, Doctor>()
        val userId = UserObservable.changedUser.value?.id
        Log.i("FirestoreRepository", "getFollowedDoctors: $userId")
        if (userId != null) {
            firebase.collection("favoriteDoctors")
                .whereEqualTo("users.$userId", true)
                .get()
                .addOnSuccessListener { documents ->
                    Log.i("FirestoreRepository", "getFollowedDoctors: ${documents.size()}")
                    for (document in documents) {
                        try {
                            val newDoctor = document.toObject(Doctor::class.java)
                            // The document id becomes the doctor id and also the map key below.
                            newDoctor.id = document.id

                            Log.i(
                                "FirestoreRepository", "getFollowedDoctors: $newDoctor"
                            )
                            // A LinkedHashMap keeps the query order, and a repeated id replaces
                            // the earlier entry. Documents that fail to map are logged and
                            // skipped, and the rest are still published.
                            doctors[newDoctor.id!!] = newDoctor
                        } catch (e: Exception) {
                            Log.i("FirestoreRepository", "getFollowedDoctors: $e")
                        }
                    }
                    DoctorViewModel.getInstance().updateFollowedDoctorsList(doctors)
                }
                .addOnFailureListener {
                    Log.i("FirestoreRepository", "getFollowedDoctors: ${it.message}")
                    // On failure the empty map is published, so the list clears instead of
                    // waiting.
                    DoctorViewModel.getInstance().updateFollowedDoctorsList(doctors)
                }
        }
    }

    /**
     * Merges every active playlist whose idDoctors contains this doctor into one ContentMix and
     * publishes it; with no matching playlists, null is published.
     */
    suspend fun getDoctorPlaylist(doctorId: String): Unit = withContext(Dispatchers.IO) {

        val doctorVM = DoctorViewModel.getInstance()

        firebase.collection("playlists")
            .whereEqualTo("active", true)
            .whereArrayContains("idDoctors", doctorId)
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { documents ->

                if (documents.documents.size == 0) {
                    doctorVM.updateContentMix(null)
                } else {
                    try {
                        val mixes = documents.documents.map {
                            it.toObject(ContentMix::class.java)
                        }
                        // reduce keeps the first mix and appends each later mix's selectVideos to
                        // it. For example, A with videos a1 and B with b1, b2 give A with a1, b1,
                        // b2, so the first document's other fields win. If the first mix is null
                        // the result stays null, and if its selectVideos is null the appended
                        // videos are lost.
                        val mainMix = mixes.reduce { firstMix, currentMix ->
                            if (currentMix != null) {
                                val videos = currentMix.selectVideos
                                if (videos != null && firstMix != null){
                                    firstMix.selectVideos?.addAll(videos)
                                }
                            }
                            firstMix
                        }
                        doctorVM.updateContentMix(mainMix)
                    }catch (e: Exception){
                        // Any exception during mapping or merging publishes null and reports the
                        // failure under the source getPlaylist.
                        doctorVM.updateContentMix(null)
                        ErrorObservable.changeFrom("getPlaylist")
                        ErrorObservable.changeError("Falha ao carregar mixes de conteúdo.")
                    }
                }
            }
            .addOnFailureListener { exception ->
                Log.i("FirestoreRepository", "getPlaylist: $exception")
                doctorVM.updateContentMix(null)
                ErrorObservable.changeFrom("getPlaylist")
                ErrorObservable.changeError("Falha ao requisitar mixes")
            }
    }

    /**
     * Same merge as getDoctorPlaylist, but over idCompanies: mixes that map to null are dropped
     * first, and the merged videos are sorted by their order field.
     */
    suspend fun getCompanyPlaylist(companyId: String): Unit = withContext(Dispatchers.IO) {
        val companyVM = CurrentCompanyViewModel.getInstance()
        firebase.collection("playlists")
            .whereEqualTo("active", true)
            .whereArrayContains("idCompanies", companyId)
            .get()
            .addOnSuccessListener { documents ->
                Log.i("FirestoreRepository", "getPlaylist: ${documents.documents}")
                if (documents.documents.size == 0) {
                    companyVM.updateContentMix(null)
                } else {
                    val mixes = documents.documents.mapNotNull {
                        it.toObject(ContentMix::class.java)
                    }
                    val mainMix = mixes.reduce { firstMix, currentMix ->
                        val videos = currentMix.selectVideos
                        if (videos != null){
                            firstMix.selectVideos?.addAll(videos)
                        }
                        firstMix
                    }
                    // Sorting only runs when the merged mix holds a video list with more than one
                    // entry.
                    if (mainMix.selectVideos != null && mainMix.selectVideos!!.size > 1){
                        mainMix.selectVideos!!.sortBy { it.order }
                    }
                    companyVM.updateContentMix(mainMix)
                }

            }
            .addOnFailureListener { exception ->
                Log.i("FirestoreRepository", "getPlaylist: $exception")
                companyVM.updateContentMix(null)
                ErrorObservable.changeFrom("getPlaylist")
                ErrorObservable.changeError("Falha ao requisitar mixes")
            }
    }


    /**
     * Loads active blog categories, each with its document id, sorted by the pt-br name. Documents
     * that fail to map are skipped, and a failed request is only logged without publishing
     * anything.
     */
    suspend fun getArticleCategories(): Unit = withContext(Dispatchers.IO) {

        val categories = mutableListOf<ArticleCategory>()
        firebase.collection("blogCategories")
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    try {
                        val category = document.toObject(ArticleCategory::class.java)
                        category.id = document.id
                        categories.add(category)
                    } catch (ex: Exception) {
                        Log.e("FirestoreRepository", "getCollection: $ex")
                    }
                }
                if (categories.size > 1){
                    categories.sortBy { it.name?.ptbr }
                }
                BlogViewModel.getInstance().updateCategories(categories)
            }
            .addOnFailureListener {
                Log.i("FirestoreRepository", "getCollection: erro ao requsitar a coleçao blogCategories")
            }
    }

    /**
     * Pages through active articles newest first, MAX_ARTICLES per call. A non-empty filters list
     * restricts category.name.ptbr to those names, and last continues the list after that article;
     * results are appended through addArticles.
     */
    suspend fun getArticles(filters: List<String>, last: Article? = null): Unit = withContext(
        Dispatchers.IO){
            var query = firebase
                .collection("blog")
                .whereEqualTo("active", true)
                .orderBy("updatedAt", Query.Direction.DESCENDING)
                .limit(MAX_ARTICLES)

            val articles = mutableListOf<Article>()

            if (filters.isNotEmpty()){
                // whereIn matches any one of the given category names.
                query = query.whereIn("category.name.ptbr", filters)
            }
            if (last != null){
                // The cursor value matches the single orderBy field, updatedAt, so the next page
                // starts after the last article's timestamp.
                query = query.startAfter(last.updatedAt)
            }

            query
                .get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        try {
                            val article = document.toObject(Article::class.java)
                            article.id = document.id
                            articles.add(article)
                        } catch (ex: Exception) {
                            Log.e("FirestoreRepository", "getCollection: $ex")
                        }
                    }

                    BlogViewModel.getInstance().addArticles(articles)
                }
                .addOnFailureListener {
                    Log.i("FirestoreRepository", "getCollection: erro ao requsitar a coleçao blog")
                    // A failed page appends an empty list, so the view model still hears back.
                    BlogViewModel.getInstance().addArticles(articles)
                }
    }

    /**
     * Same paging as getArticles for the blogVideos collection, MAX_BLOG_VIDEOS per page, appended
     * through addBlogVideos; a failure appends an empty list.
     */
    suspend fun getBlogVideos(filters: List<String>, last: BlogVideo? = null): Unit = withContext(Dispatchers.IO) {
        var query = firebase
            .collection("blogVideos")
            .whereEqualTo("active", true)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(MAX_BLOG_VIDEOS)

        if (last != null){
            query = query.startAfter(last.updatedAt)
        }

        val blogVideos = mutableListOf<BlogVideo>()
        if (filters.isNotEmpty()){
            query = query.whereIn("category.name.ptbr", filters)
        }

        query
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    val blogVideo = document.toObject(BlogVideo::class.java)
                    blogVideo.id = document.id
                    blogVideos.add(blogVideo)
                }
                BlogViewModel.getInstance().addBlogVideos(blogVideos)
            }
            .addOnFailureListener { exception ->
                Log.i("FirestoreRepository", "getBlogVideos: ${exception.message}")
                BlogViewModel.getInstance().addBlogVideos(blogVideos)
            }
    }

    /**
     * FieldValue.increment adds 1 to views on the server, so concurrent viewers do not overwrite
     * each other. update fails if the document does not exist, and the result is not observed.
     */
    suspend fun incrementView(id: String, collection: String): Unit = withContext(Dispatchers.IO) {
        firebase
            .collection(collection)
            .document(id)
            .update("views", FieldValue.increment(1))
    }

    suspend fun getDoctor(type: String, doctorId: String): Unit = withContext(Dispatchers.IO){
        getDoctorBody(type, doctorId)
    }

    /**
     * Delegates to getCompanyUsersBody, which reads each doctor id and updates
     * CurrentCompanyViewModel.
     */
    suspend fun getCompanyUsers(doctorsIds: List<String>): Unit = withContext(Dispatchers.IO){
        getCompanyUsersBody(doctorsIds
        )
    }

    /**
     * Loads users/<id>, publishes the mapped user to UserObservable and then calls
     * checkUserCallback with isFromSplash. A missing document maps to null, which is published as
     * the current user. A failed request is only logged, and the callback is not called.
     */
    suspend fun findUser(id: String, userViewModel: UserViewModel, isFromSplash: Boolean): Unit = withContext(Dispatchers.IO){
        Log.i("FirestoreRepository", "findUser: chegou ")
        firebase
            .collection("users")
            .document(id)
            .get()
            .addOnCompleteListener { result ->
                val isSuccess = result.isSuccessful
                Log.i("FirestoreRepository", "findUser: $isSuccess")
                if (isSuccess) {
                    Log.i("FirestoreRepository", "findUser: ${result.result} ")
                    if (result.result != null){
                        val user: User? = result.result.toObject(User::class.java)
                        Log.i("FirestoreRepository", "findUser: user $user")
                        UserObservable.changeUser(user)
                    }else {
                        Log.i("FirestoreRepository", "findUser: nao encontrou o usuário no bd")
                    }
                    userViewModel.checkUserCallback(isFromSplash)
                }else if (!isSuccess) {
                    Log.i("FirestoreRepository", "findUser: falha na requisicao de usuário no banco")
                }

            }
    }

    /**
     * Looks the user up by the id field rather than the document id. Exactly one match publishes
     * that user and runs checkUserCallback; zero or several matches create a record with creation
     * type g from the FirebaseUser's email and phone. A failed request is only logged.
     */
    suspend fun findGoogleUser(user: FirebaseUser, userViewModel: UserViewModel, isFromSplash: Boolean): Unit = withContext(Dispatchers.IO){
        Log.i("FirestoreRepository", "findUser: chegou ")
        firebase
            .collection("users")
            .whereEqualTo("id", user.uid)
            .get()
            .addOnCompleteListener {
                val isSuccess = it.isSuccessful
                Log.i("FirestoreRepository", "findUser: $isSuccess")
                if (isSuccess) {
                    Log.i("FirestoreRepository", "findUser: ${it.result?.documents?.size} ")
                    val documents = it.result?.documents

                    if (documents != null && documents.size == 1){
                        val firestoreUser = documents[0].toObject(User::class.java)
                        Log.i("FirestoreRepository", "findUser: user $firestoreUser")
                        UserObservable.changeUser(firestoreUser)
                        userViewModel.checkUserCallback(isFromSplash)
                    }else {
                        Log.i("FirestoreRepository", "findUser: nao encontrou o usuário no bd")
                        userViewModel.createUser(user.email, user.phoneNumber, "android", "g", user.uid)
                    }

                }else if (!isSuccess) {
                    Log.i("FirestoreRepository", "findUser: falha na requisicao de usuário no banco")
                }
            }
    }

    /**
     * Writes nine profile fields to users/<id>; Firestore's update fails if that document does not
     * exist, and the failure text goes to userViewModel.
     */
    suspend fun updateUserCredentials(id: String, fullName: String?, gender: String?, cpf: String?, birthDate: Timestamp?, createdEnv: String?, createdType: String?, profileImageUrl: String?, email: String?, phone: String?, userViewModel: UserViewModel): Unit = withContext(Dispatchers.IO){
        firebase
            .collection("users")
            .document(id)
            .update(
                "name", fullName,
                "gender", gender,
                "governmentDocumentId", cpf,
                "birthDate", birthDate,
                "email", email,
                "phone", phone,
                "profileImageUrl", profileImageUrl,
                "createdType", createdType,
                "createdEnv", createdEnv
            )
            .addOnSuccessListener {
                // The current user is updated in place, or a new User is built when none is
                // loaded, and then republished, so observers see the saved values without reading
                // the document again.
                val newUser = if (UserObservable.changedUser.value != null) UserObservable.changedUser.value else User()
                newUser?.name = fullName
                newUser?.birthDate = birthDate
                newUser?.email = email
                newUser?.phone = phone
                newUser?.governmentDocumentId = cpf
                newUser?.gender = gender
                newUser?.createdType = createdType
                newUser?.createdEnv = createdEnv
                newUser?.id = id
                newUser?.profileImageUrl = profileImageUrl

                UserObservable.changeUser(newUser)
                Log.i("FirestoreRepository", "updateUserCredentials: Success updating credentials")
                userViewModel.changeSuccessMessage("Usuário salvo com sucesso")
            }
            .addOnFailureListener {
                userViewModel.changeFailureMessage(it.message.toString())
            }
    }

    /**
     * Checks usersPublicMirror for any document with this email: onComplete(true) when at least
     * one exists, false when none. A failed request never calls onComplete and reports the error
     * under the source signUpEmailCredential instead.
     */
    suspend fun findUserByEmail(email: String, onCheckUser: SignUpViewModel.OnCheckUser): Unit = withContext(Dispatchers.IO){
        firebase
            .collection("usersPublicMirror")
            .whereEqualTo("email", email)
            .get()
            .addOnSuccessListener {snapshot ->
                snapshot.let {
                    if (it.documents.isEmpty()) {
                        onCheckUser.onComplete(false)
                        return@addOnSuccessListener
                    }
                    onCheckUser.onComplete(true)
                    return@addOnSuccessListener
                }
            }
            .addOnFailureListener {
                ErrorObservable.changeError("Erro inesperado " + it.message + " " + it.cause)
                ErrorObservable.changeFrom("signUpEmailCredential")
            }
    }

    /**
     * arrayUnion adds the doctor id only if it is absent, so following twice leaves a single
     * entry; the outcome is only logged.
     */
    suspend fun followDoctor(doctorId: String, userId: String): Unit = withContext(Dispatchers.IO){
        firebase
            .collection("users")
            .document(userId)
            .update("favoriteDoctorsIds", FieldValue.arrayUnion(doctorId))
            .addOnSuccessListener {
                Log.i("FirestoreRepository", "followDoctor: success")

            }
            .addOnFailureListener {
                Log.i("FirestoreRepository", "followDoctor: failure")

            }
    }

    /**
     * arrayRemove removes every occurrence of the id, and removing an absent id leaves the array
     * unchanged; the outcome is only logged.
     */
    suspend fun unFollowDoctor(doctorId: String, userId: String): Unit = withContext(Dispatchers.IO){
        firebase
            .collection("users")
            .document(userId)
            .update("favoriteDoctorsIds", FieldValue.arrayRemove(doctorId))
            .addOnSuccessListener {
                Log.i("FirestoreRepository", "unFollowDoctor: success")

            }
            .addOnFailureListener {
                Log.i("FirestoreRepository", "unFollowDoctor: failure")

            }
    }

    /**
     * Delegates to createUserBody, which writes users/<id> and reports back through userViewModel.
     */
    suspend fun createUser(email: String?, phone: String?, createdEnv: String, createdType: String, id: String, userViewModel: UserViewModel): Unit = withContext(Dispatchers.IO) {
        createUserBody(email, phone, createdEnv, createdType, id,
            userViewModel = userViewModel
        )
    }

    suspend fun sendReview(
        review: String,
        rating: Int,
        doctor: Doctor,
        type: String
    ): Unit = withContext(Dispatchers.IO){
        // The body takes its arguments in a different order: the review text, doctor, type, then
        // rating last.
        sendReviewBody(review, doctor, type, rating)
    }
}
