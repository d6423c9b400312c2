(define (one) 1)
(one)
#q (one)
(+ 1 2)
unbound-name
(one 2)
(car 5)
(list 'still 'going)
